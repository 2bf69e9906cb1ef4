package kd.sit.hcsi.business.cal.export;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.AbstractMultiThreadTask;

/**
 * 导出社保明细：按任务分批读取计算明细，每个任务一页（档案、计算状态、推送状态及各保险项目金额），
 * 写成 xlsx 文件交给用户下载；结束时释放各任务的导出锁。
 */
public class SocialDetailDownLoadTask extends AbstractMultiThreadTask<List<DynamicObject>, Map<String, Object>> {
    private static final HRBaseServiceHelper CAL_PERSON_HELPER = new HRBaseServiceHelper("hcsi_calperson");
    private final List<Long> taskIds;
    private final IFormView view;

    public SocialDetailDownLoadTask(List<Long> taskIds, IFormView view, Map<String, Long> taskIdStrToDisplaySchId) {
        this.taskIds = new ArrayList<>(taskIds);
        this.view = view;
    }

    /** The details of one batch, in the order of the ids. */
    @Override
    protected List<DynamicObject> prepare(String taskId, List<Long> ids) {
        Map<Object, DynamicObject> byId = new HashMap<>();
        for (DynamicObject row : CAL_PERSON_HELPER.load("id", new QFilter[]{new QFilter("id", "in", ids)})) {
            byId.put(row.getPkValue(), row);
        }
        List<DynamicObject> rows = new ArrayList<>(ids.size());
        for (Long id : ids) {
            if (byId.containsKey(id)) {
                rows.add(byId.get(id));
            }
        }
        return rows;
    }

    @Override
    protected BatchResult<Map<String, Object>> handle(Map<String, List<List<DynamicObject>>> prepared) {
        Map<Long, String> itemNames = new LinkedHashMap<>();
        prepared.values().forEach(batches -> batches.forEach(rows -> rows.forEach(row -> {
            for (DynamicObject entry : row.getDynamicObjectCollection("entryentity")) {
                itemNames.put(entry.getLong("insuranceitem"), null);
            }
        })));
        new HRBaseServiceHelper("sitbs_insuranceitem").queryOriginalCollection("id,name",
            new QFilter[]{new QFilter("id", "in", new ArrayList<>(itemNames.keySet()))})
            .forEach(item -> itemNames.put(item.getLong("id"), item.getString("name")));
        int rowCount = 0;
        File file;
        try (Workbook workbook = new XSSFWorkbook()) {
            for (Map.Entry<String, List<List<DynamicObject>>> task : prepared.entrySet()) {
                Sheet sheet = workbook.createSheet(taskNumber(task.getKey()));
                Row header = sheet.createRow(0);
                header.createCell(0).setCellValue(ResManager.loadKDString("社保档案", "SocialDetailDownLoadTask_0", "sit-hcsi-business"));
                header.createCell(1).setCellValue(ResManager.loadKDString("计算状态", "SocialDetailDownLoadTask_1", "sit-hcsi-business"));
                header.createCell(2).setCellValue(ResManager.loadKDString("推送状态", "SocialDetailDownLoadTask_2", "sit-hcsi-business"));
                List<Long> items = new ArrayList<>(itemNames.keySet());
                for (int i = 0; i < items.size(); i++) {
                    String name = itemNames.get(items.get(i));
                    header.createCell(3 + i).setCellValue(name == null ? String.valueOf(items.get(i)) : name);
                }
                for (List<DynamicObject> batch : task.getValue()) {
                    for (DynamicObject detail : batch) {
                        Row row = sheet.createRow(sheet.getLastRowNum() + 1);
                        row.createCell(0).setCellValue(detail.getString("sinsurfilev.number"));
                        row.createCell(1).setCellValue(detail.getString("calstatus"));
                        row.createCell(2).setCellValue(detail.getString("pushstatus"));
                        for (DynamicObject entry : detail.getDynamicObjectCollection("entryentity")) {
                            BigDecimal value = entry.getBigDecimal("itemvalue");
                            int column = 3 + items.indexOf(entry.getLong("insuranceitem"));
                            row.createCell(column).setCellValue(value == null ? 0D : value.doubleValue());
                        }
                        rowCount++;
                    }
                }
            }
            file = File.createTempFile("socialdetail_", ".xlsx");
            try (OutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
        } catch (IOException e) {
            return new BatchResult<>(false, e.getMessage(), null);
        }
        view.download(file.getAbsolutePath());
        Map<String, Object> data = new HashMap<>(4);
        data.put("url", file.getAbsolutePath());
        data.put("rowCount", rowCount);
        return new BatchResult<>(true, null, data);
    }

    private static String taskNumber(String taskId) {
        List<DynamicObject> tasks = new HRBaseServiceHelper("hcsi_sinsurtask").queryOriginalCollection("number",
            new QFilter[]{new QFilter("id", "=", Long.valueOf(taskId))});
        String number = tasks.isEmpty() ? null : tasks.get(0).getString("number");
        return number == null || number.isEmpty() ? taskId : number;
    }

    /** Releases the export locks of the exported tasks. */
    @Override
    public void closeTask() {
        for (Long taskId : taskIds) {
            MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId), "donothing_exportdetail");
        }
    }
}
