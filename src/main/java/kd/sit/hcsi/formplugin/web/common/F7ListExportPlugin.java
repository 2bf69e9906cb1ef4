/*
 * Replaces the export of a list page. When the exportlist operation starts, it is cancelled; the
 * list's entity is then queried for the columns shown, using the filters and order of the page's
 * list parameters. The rows go into a one-sheet workbook with a header row of field keys, which is
 * offered as a download.
 */
package kd.sit.hcsi.formplugin.web.common;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * F7（查找）列表的引出：查找模式下平台不引出，由本插件按列表的列和过滤条件把列表数据引出为 Excel 文件并下载。
 */
public class F7ListExportPlugin extends AbstractListPlugin {
    private static final String OP_EXPORT = "exportlist";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (OP_EXPORT.equals(formOperate.getOperateKey())) {
            // Cancelling stops the platform's own export, so only this file is produced.
            args.setCancel(true);
            exportList();
        }
    }

    private void exportList() {
        IListView listView = (IListView) getView();
        BillList billList = getControl("billlistap");
        // The field keys of the shown columns drive both the query and the sheet, so the file's
        // column order follows the list.
        List<String> fields = billList.getListColumns().stream().map(IListColumn::getListFieldKey).collect(Collectors.toList());
        List<QFilter> filters = new ArrayList<>();
        String orderBy = null;
        // Other show parameters supply no filters, so the query then reads every row of the entity
        // with no set order.
        if (getView().getFormShowParameter() instanceof ListShowParameter) {
            ListFilterParameter filterParameter = ((ListShowParameter) getView().getFormShowParameter()).getListFilterParameter();
            if (filterParameter.getFilter() != null) {
                filters.add(filterParameter.getFilter());
            }
            // The main filter goes first and the extra filters follow, all in one filter array.
            filters.addAll(filterParameter.getQFilters());
            orderBy = filterParameter.getOrderBy();
        }
        DynamicObjectCollection rows = new HRBaseServiceHelper(listView.getBillFormId())
            .queryOriginalCollection(String.join(",", fields), filters.toArray(new QFilter[0]), orderBy);
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(listView.getBillFormId());
            Row header = sheet.createRow(0);
            for (int c = 0; c < fields.size(); c++) {
                header.createCell(c).setCellValue(fields.get(c));
            }
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r + 1);
                DynamicObject data = rows.get(r);
                for (int c = 0; c < fields.size(); c++) {
                    Object value = data.get(fields.get(c));
                    // Values are written as text, and a null becomes an empty cell rather than the
                    // word null.
                    row.createCell(c).setCellValue(value == null ? "" : String.valueOf(value));
                }
            }
            // The workbook is written to a temporary file, and that file's URI is passed to the
            // view's download.
            Path file = Files.createTempFile(listView.getBillFormId() + "_", ".xlsx");
            try (OutputStream out = Files.newOutputStream(file)) {
                workbook.write(out);
            }
            getView().download(file.toUri().toString());
        } catch (IOException e) {
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }
}
