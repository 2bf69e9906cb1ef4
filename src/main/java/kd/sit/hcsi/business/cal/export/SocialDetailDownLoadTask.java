/*
 * Exports calculation details to one xlsx file, one sheet per task. AbstractMultiThreadTask calls
 * prepare for each batch of detail ids, then hands all prepared batches, grouped by task id, to
 * handle. The columns of a task come from its display scheme if one is mapped, or else default
 * columns plus every insurance item calculated in the task. They are built once and shared by
 * prepare and handle through the two per-task maps. handle writes the workbook to a temp file and
 * sends it to the view's download, and closeTask releases each task's export lock.
 */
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

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.InsuredStandard;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.service.DisplaySchemeService;
import kd.sit.hcsi.business.cal.service.SocialDetailResultService;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.AbstractMultiThreadTask;

/**
 * 导出社保明细：按任务分批读取计算明细，每个任务一页，列取任务的显示方案（无方案时为档案、计算状态、推送状态及各险种项目），
 * 写成 xlsx 文件交给用户下载；结束时释放各任务的导出锁。
 */
public class SocialDetailDownLoadTask extends AbstractMultiThreadTask<DynamicObjectCollection, Map<String, Object>> {
    private static final String CAL_PERSON = "hcsi_calperson";
    private final List<Long> taskIds;
    private final IFormView view;
    /**
     * Keyed by the task id as a string, the same key used by prepare and handle.
     */
    private final Map<String, Long> taskIdStrToDisplaySchId;
    /** Per task: the columns (field to title) and the items whose values fill item columns. */
    private final Map<String, Map<String, String>> columnsByTask = new HashMap<>();
    /**
     * Filled together with columnsByTask and read by prepare, so columns must run for a task
     * before its items are used.
     */
    private final Map<String, List<InsuredStandard>> itemsByTask = new HashMap<>();

    public SocialDetailDownLoadTask(List<Long> taskIds, IFormView view, Map<String, Long> taskIdStrToDisplaySchId) {
        this.taskIds = new ArrayList<>(taskIds);
        this.view = view;
        this.taskIdStrToDisplaySchId = taskIdStrToDisplaySchId;
    }

    /** The columns of a task: those of its display scheme, else the default ones and each item calculated in it. */
    @SuppressWarnings("unchecked")
    private synchronized Map<String, String> columns(String taskId) {
        if (!columnsByTask.containsKey(taskId)) {
            Map<String, String> columns = new LinkedHashMap<>();
            List<InsuredStandard> items = new ArrayList<>();
            Long schemeId = taskIdStrToDisplaySchId.get(taskId);
            if (schemeId != null) {
                Map<String, Object> scheme = DisplaySchemeService.getDisplaySchemaInfoListFromCacheOrDB(schemeId, view);
                // Each scheme column gives an entity field (or item key) and its title. Insurance
                // and sum items come from the scheme itself.
                for (Map<String, String> column : (List<Map<String, String>>) scheme.get("schInfoDataList")) {
                    columns.put(column.get("field"), column.get("showname"));
                }
                items.addAll((List<InsuredStandard>) scheme.get("insuranceItemList"));
                items.addAll((List<InsuredStandard>) scheme.get("sumItemList"));
            } else {
                // Without a scheme, the columns are the file number, calculation status and push
                // status, then one column per insurance item (no sum items), keyed as "i" or "s"
                // plus the id.
                columns.put("sinsurfilev.number", ResManager.loadKDString("社保档案", "SocialDetailDownLoadTask_0", "sit-hcsi-business"));
                columns.put("calstatus", ResManager.loadKDString("计算状态", "SocialDetailDownLoadTask_1", "sit-hcsi-business"));
                columns.put("pushstatus", ResManager.loadKDString("推送状态", "SocialDetailDownLoadTask_2", "sit-hcsi-business"));
                items.addAll(SocialInsuranceCalHelper.getInsuranceItemAndCombinedItemInfoGroupByTask(Long.valueOf(taskId), false));
                items.forEach(item -> columns.put(SocialInsuranceCalHelper.getColumnKey(item), item.getInsuredItemName()));
            }
            columnsByTask.put(taskId, columns);
            itemsByTask.put(taskId, items);
        }
        return columnsByTask.get(taskId);
    }

    /** The rows of one batch, in the order of the ids: the plain fields of the columns and the item values. */
    @Override
    protected DynamicObjectCollection prepare(String taskId, List<Long> ids) {
        StringBuilder fields = new StringBuilder("id");
        for (String field : columns(taskId).keySet()) {
            // Item keys such as "i1234" or "s56" are not fields of hcsi_calperson, so they are
            // left out of the query. Plain fields such as "calstatus" are kept.
            if (!field.matches("[is]\\d+")) {
                fields.append(',').append(field);
            }
        }
        DynamicObjectCollection rows = new HRBaseServiceHelper(CAL_PERSON).queryOriginalCollection(fields.toString(),
            new QFilter[]{new QFilter("id", "in", ids)});
        // The query does not keep the order of the id list, so rows are re-sorted by each id's
        // position in it.
        rows.sort((a, b) -> Integer.compare(ids.indexOf(a.getLong("id")), ids.indexOf(b.getLong("id"))));
        // Puts the item values onto the rows for the item keys, which handle then reads with
        // detail.get.
        SocialDetailResultService.getInstance().inputDetailResultToDetailCol(rows, itemsByTask.get(taskId), CAL_PERSON, new HashMap<>());
        return rows;
    }

    @Override
    protected BatchResult<Map<String, Object>> handle(Map<String, List<DynamicObjectCollection>> prepared) {
        int rowCount = 0;
        File file;
        try (Workbook workbook = new XSSFWorkbook()) {
            for (Map.Entry<String, List<DynamicObjectCollection>> task : prepared.entrySet()) {
                // The sheet is named by the task number, or by the id when the task has no number.
                Sheet sheet = workbook.createSheet(taskNumber(task.getKey()));
                List<Map.Entry<String, String>> columns = new ArrayList<>(columns(task.getKey()).entrySet());
                // Row 0 holds the titles, in the column map's insertion order.
                Row header = sheet.createRow(0);
                for (int i = 0; i < columns.size(); i++) {
                    header.createCell(i).setCellValue(columns.get(i).getValue());
                }
                for (DynamicObjectCollection batch : task.getValue()) {
                    for (DynamicObject detail : batch) {
                        // The next free row: on a new sheet with only the header, getLastRowNum is
                        // 0, so data starts at row 1 and batches append in order.
                        Row row = sheet.createRow(sheet.getLastRowNum() + 1);
                        for (int i = 0; i < columns.size(); i++) {
                            setCell(row.createCell(i), detail.get(columns.get(i).getKey()));
                        }
                        rowCount++;
                    }
                }
            }
            // The workbook is written inside the try, so it is still open; try-with-resources
            // closes it afterwards.
            file = File.createTempFile("socialdetail_", ".xlsx");
            try (OutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
        } catch (IOException e) {
            // On an I/O failure no file is downloaded, and the message is returned with a failed
            // result.
            return new BatchResult<>(false, e.getMessage(), null);
        }
        // Sends the file to the user by its absolute path, which is also returned as url along
        // with the number of rows written.
        view.download(file.getAbsolutePath());
        Map<String, Object> data = new HashMap<>(4);
        data.put("url", file.getAbsolutePath());
        data.put("rowCount", rowCount);
        return new BatchResult<>(true, null, data);
    }

    private static void setCell(Cell cell, Object value) {
        if (value instanceof Number) {
            // Numbers go through their decimal text, so a BigDecimal such as 12.50 is written as
            // the double 12.5 rather than as text.
            cell.setCellValue(new BigDecimal(value.toString()).doubleValue());
        } else if (value != null) {
            // A null value leaves the cell blank.
            cell.setCellValue(String.valueOf(value));
        }
    }

    private static String taskNumber(String taskId) {
        List<DynamicObject> tasks = new HRBaseServiceHelper("hcsi_sinsurtask").queryOriginalCollection("number",
            new QFilter[]{new QFilter("id", "=", Long.valueOf(taskId))});
        String number = tasks.isEmpty() ? null : tasks.get(0).getString("number");
        // Falls back to the id string when the task is gone or its number is null or empty.
        return number == null || number.isEmpty() ? taskId : number;
    }

    /** Releases the export locks of the exported tasks. */
    @Override
    public void closeTask() {
        // Releases the donothing_exportdetail lock of every task given to the constructor, whether
        // or not it produced rows.
        for (Long taskId : taskIds) {
            MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId), "donothing_exportdetail");
        }
    }
}
