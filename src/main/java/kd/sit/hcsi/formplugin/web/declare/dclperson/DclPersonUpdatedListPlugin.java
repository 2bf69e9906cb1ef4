/*
 * Shows the records passed in through the form's custom parameters in three lists (added, updated
 * and deleted people), labels each tab with its row count, and exports all three lists to one xlsx
 * workbook. initialize registers this plugin as filter and row-click listener on each list, so
 * setFilter limits every list to its own id set before it binds. afterBindData then counts the
 * filtered rows for the tab captions. The export button runs a permission check and then doExport,
 * which reads each grid's columns, queries hcsi_sinsurfile with the grid's selection or filter,
 * writes one sheet per list, saves the file to the temp cache and has the client download it.
 */
package kd.sit.hcsi.formplugin.web.declare.dclperson;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Container;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.CheckBoxListColumn;
import kd.bos.list.ComboListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListGridView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.common.constants.SocialInsuranceDeclareConstants;
import kd.sit.sitbp.business.appnum.AppHelper;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.business.util.SITURLHelper;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 申报个人信息变更
 */
public final class DclPersonUpdatedListPlugin extends AbstractListPlugin implements SetFilterListener, SelectRowsEventListener, SocialInsuranceDeclareConstants {

	/**
	 * Appended to the generated file name in writeFile.
	 */
	private static final String EXCEL_SUFFIX = ".xlsx";

	private static final Log logger = LogFactory.getLog(DclPersonUpdatedListPlugin.class);

	/**
	 * Suppliers defer ResManager.loadKDString to each get() call, so the sheet names are loaded at
	 * export time rather than once when the class loads.
	 */
	private static final Supplier<String> addPerson = () -> ResManager.loadKDString("新增人员","DclPersonUpdatedPlugin_0","sit-hcsi-formplugin",new Object[0]);

	private static final Supplier<String> delPerson = () -> ResManager.loadKDString("删除人员","DclPersonUpdatedPlugin_1","sit-hcsi-formplugin",new Object[0]);

	private static final Supplier<String> updatePerson = () -> ResManager.loadKDString("更新人员","DclPersonUpdatedPlugin_2","sit-hcsi-formplugin",new Object[0]);

	/**
	 * Keys of the three BillList controls; setFilter uses them as switch labels to tell which list
	 * is asking for filters.
	 */
	private static final String ADDBILL = "addbill";

	private static final String UPDATEBILL = "updatebill";

	private static final String DELBILL = "delbill";

	private static final String BTN_CLOSE = "btnclose";

	private static final String BTN_EXPORT = "btnexport";

	private static final String TIP_LABEL = "tiplabelap";

	private static final String TAB = "tabap";

	/**
	 * Tab page keys; numLabelText also switches on them to pick the caption pattern.
	 */
	private static final String TAB_ADD = "tabaddap";

	private static final String TAB_UPDATE = "tabupdateap";

	private static final String TAB_DEL = "tabdelap";

	/**
	 * Grid view keys of the three lists, looked up in beforeBindData to turn on pagination.
	 */
	private static final String ADD_LIST_GRID_VIEW_AP = "addlistgridviewap";

	private static final String UPDATE_LIST_GRID_VIEW_AP = "updatelistgridviewap";

	private static final String DEL_LIST_GRID_VIEW_AP = "dellistgridviewap";

	/**
	 * Shared by all three export sheets; each grid's field keys are used as select columns against
	 * this entity, so they must exist on it.
	 */
	private static final HRBaseServiceHelper SINSUR_FILE_HELPER = new HRBaseServiceHelper("hcsi_sinsurfile");

	@Override
	public void initialize() {
		super.initialize();
		// All three lists must register this plugin, because setFilter is the only place their id
		// restrictions are applied.
		BillList addBill = this.getControl(ADDBILL);
		BillList updateBill = this.getControl(UPDATEBILL);
		BillList delBill = this.getControl(DELBILL);
		addBill.addSetFilterListener(this);
		updateBill.addSetFilterListener(this);
		delBill.addSetFilterListener(this);
		addBill.addListRowClickListener(this);
		updateBill.addListRowClickListener(this);
		delBill.addListRowClickListener(this);
	}

	@Override
	public void registerListener(EventObject event) {
		super.registerListener(event);
		this.addClickListeners(BTN_CLOSE, BTN_EXPORT);
	}

	@Override
	public void beforeBindData(EventObject event) {
		super.beforeBindData(event);
		BillList addBill = this.getControl(ADDBILL);
		BillList updateBill = this.getControl(UPDATEBILL);
		BillList delBill = this.getControl(DELBILL);
		// The same index mode, pagination and query type settings are applied to each list so the
		// three tabs behave alike.
		addBill.setIndexMode(true);
		updateBill.setIndexMode(true);
		delBill.setIndexMode(true);
		ListGridView addGridView = this.getControl(ADD_LIST_GRID_VIEW_AP);
		ListGridView updateGridView = this.getControl(UPDATE_LIST_GRID_VIEW_AP);
		ListGridView delGridView = this.getControl(DEL_LIST_GRID_VIEW_AP);
		addGridView.setPaginationHide(false);
		updateGridView.setPaginationHide(false);
		delGridView.setPaginationHide(false);
		addBill.setQueryType("0");
		updateBill.setQueryType("0");
		delBill.setQueryType("0");

	}

	@Override
	public void afterBindData(EventObject event) {
		super.afterBindData(event);
		BillList addBill = this.getControl(ADDBILL);
		BillList updateBill = this.getControl(UPDATEBILL);
		BillList delBill = this.getControl(DELBILL);
		// Counts are taken after binding, so they already include the id and cached filters added
		// in setFilter; a count of 3 for the add list becomes the pattern "新增{0}人" with 3 filled
		// in.
		int addCount = addBill.queryBillDataCount();
		int updateCount = updateBill.queryBillDataCount();
		int delCount = delBill.queryBillDataCount();
		((TabPage) this.getControl(TAB_ADD)).setText(numLabelText(addCount, TAB_ADD));
		((TabPage) this.getControl(TAB_UPDATE)).setText(numLabelText(updateCount, TAB_UPDATE));
		((TabPage) this.getControl(TAB_DEL)).setText(numLabelText(delCount, TAB_DEL));
	}

	@Override
	public void setFilter(SetFilterEvent event) {
		// The event source is the list being loaded, and its key selects which custom parameter
		// supplies the allowed ids.
		BillList billList = (BillList) event.getSource();
		String billKey = billList.getKey();
		JSONArray jsonArray;
		QFilter filter;
		QFilter qFilter;
		switch (billKey) {
			case ADDBILL:
				// The "addFiles" parameter must be a JSON array; a missing parameter makes
				// jsonArray null and toJSONString throws NullPointerException.
				jsonArray = getView().getFormShowParameter()
						.getCustomParam("addFiles");
				List<Long> addFileVIds = JSONObject.parseArray(jsonArray.toJSONString(), Long.class);
				QFilter fileIdFilter = new QFilter("id", "in", addFileVIds);
				// A filter string cached under the same key, when present, is parsed with
				// QFilter.of and added next to the id restriction rather than replacing it.
				String addFilter = getView().getPageCache().get("addFiles");
				if (addFilter != null) {
					qFilter=QFilter.of(addFilter);
					event.getQFilters().add(qFilter);
				}
				event.getQFilters().add(fileIdFilter);
				break;
			// Same steps as the add branch, using the "updateFiles" parameter and cache key.
			case UPDATEBILL:
				jsonArray = getView().getFormShowParameter()
						.getCustomParam("updateFiles");
				List<Long> updateFileVIds = JSONObject.parseArray(jsonArray.toJSONString(), Long.class);
				String updateFilters = getView().getPageCache().get("updateFiles");
				if (updateFilters != null) {
					qFilter=QFilter.of(updateFilters);
					event.getQFilters().add(qFilter);
				}
				filter = new QFilter("id", "in", updateFileVIds);
				event.getQFilters().add(filter);
				break;
			// The delete list reads the "deleteFiles" parameter and cache key, not "delFiles".
			case DELBILL:
				jsonArray = getView().getFormShowParameter()
						.getCustomParam("deleteFiles");
				List<Long> delFileVIds = JSONObject.parseArray(jsonArray.toJSONString(), Long.class);
				QFilter delFilter = new QFilter("id", "in", delFileVIds);
				String delFilters = getView().getPageCache().get("deleteFiles");
				if (delFilters != null) {
					qFilter=QFilter.of(delFilters);
					event.getQFilters().add(qFilter);
				}
				event.getQFilters().add(delFilter);
				break;
			default:
				break;
		}

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// "0" matches no case, so clicks from sources that are neither a Button nor a Container
		// fall through to default and do nothing.
		String apKey = "0";
		Object source = evt.getSource();
		if (source instanceof Button) {
			Button button = (Button) source;
			apKey = button.getKey();
		} else if (source instanceof Container) {
			Container container = (Container) source;
			apKey = container.getKey();
		}
		BillList addBill = this.getControl(ADDBILL);
		BillList updateBill = this.getControl(UPDATEBILL);
		BillList delBill = this.getControl(DELBILL);
		switch (apKey) {
			case BTN_EXPORT:
				String appNumber = AppHelper.getAppNumberById(getView().getFormShowParameter().getCheckRightAppId());
				// Without the export permission on hcsi_dclrecord, the user sees an error, the
				// refusal is logged, and the method returns before any workbook is built.
				if (!SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),appNumber,"hcsi_dclrecord","4730fc9f000004ae")){
					String entityName = EntityMetadataCache.getDataEntityType("hcsi_dclrecord").getDisplayName().getLocaleValue();
					this.getView().showErrorNotification(HCSIErrInfoEnum.DCL_RECORD_WITHOUT_FILE_EXP_EXPORT_PERM.getErrInfo(entityName));

					SITLogServiceHelper.addLog(getView().getFormShowParameter().getCheckRightAppId(), "hcsi_dclpersonupdated", HCSIErrInfoEnum.COMMON_EXPORT_OP.getErrInfo(), HCSIErrInfoEnum.DCL_RECORD_WITHOUT_FILE_EXP_EXPORT_PERM.getErrInfo(entityName));
					return;
				}
				// 导出
				List<BillList> billLists = new ArrayList(10);
				// doExport pairs lists and sheet names by index, so this order (add, delete,
				// update) must match the order of sheetNames below.
				billLists.add(addBill);
				billLists.add(delBill);
				billLists.add(updateBill);
				List<String> sheetNames = new ArrayList(10);
				sheetNames.add(addPerson.get());
				sheetNames.add(delPerson.get());
				sheetNames.add(updatePerson.get());
				doExport(billLists, sheetNames);
				break;
			default:
				break;
		}
	}

	@Override
	public void pageRelease(EventObject event) {
		super.pageRelease(event);

	}

	private void doExport(List<BillList> billLists, List<String> sheetNames) {
		// try-with-resources closes the streaming workbook even when writing fails.
		try (SXSSFWorkbook wb = new SXSSFWorkbook()) {
			// Every list gets a sheet, even an empty one; this flag only records whether at least
			// one query returned rows.
			boolean isHaveData = false;
			for (int i = 0; i < billLists.size(); i++) {
				BillList billList = billLists.get(i);
				SXSSFSheet sheet = wb.createSheet(sheetNames.get(i));
				// The LinkedHashMap's key order fixes the column order, and both writerHeader and
				// writerContent iterate it, so header and data cells stay aligned.
				Map<String, Tuple<String, Boolean>> fieldInfoMap = getListFieldKeyAndAndCaption(billList);
				writerHeader(sheet, wb, fieldInfoMap.values());
				List<QFilter> filters = getQFiltersBy(billList);
				// select 查询列
				String selectSql = String.join(",", fieldInfoMap.keySet());
				DynamicObject[] dynamicObjects = SINSUR_FILE_HELPER.query(selectSql,
						filters.toArray(new QFilter[0]));
				if (dynamicObjects != null && dynamicObjects.length > 0) {
					isHaveData = true;
					writerContent(sheet, wb.createCellStyle(), dynamicObjects, fieldInfoMap);
				}
			}
			// A file is produced only if some sheet got rows; otherwise the user only gets a tip.
			if (isHaveData) {
				String exportUrl = writeFile(wb);
				// The "download" action tells the client to fetch the temp-file URL.
				if (exportUrl != null) {
					IClientViewProxy clientViewProxy = getView()
							.getService(IClientViewProxy.class);
					clientViewProxy.addAction("download", exportUrl);
					String opName = ResManager.loadKDString("导出","DclPersonUpdatedPlugin_3","sit-hcsi-formplugin",new Object[0]);
					String msg = ResManager.loadKDString("导出更新内容成功","DclPersonUpdatedPlugin_4","sit-hcsi-formplugin",new Object[0]);
					// The success log is written against the parent view, not against this page.
					SITLogServiceHelper.addLog(getView().getParentView(), opName, msg);
				}
			} else {
				getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出。","DclPersonUpdatedPlugin_9","sit-hcsi-formplugin",new Object[0]));
			}
		} catch (IOException e) {
			// Any IOException from building or saving the workbook reaches the user as a
			// KDBizException.
			throw new KDBizException(e, new ErrorCode("", e.getMessage()));
		}
	}

	/**
	 * 获取列表的标题信息，key=字段名,value=(标题, 是否为下拉或复选框列)
	 *
	 * @param billList
	 * @return
	 */
	private Map<String, Tuple<String, Boolean>> getListFieldKeyAndAndCaption(BillList billList) {
		// Columns are read from the grid view that belongs to this list, so the export follows the
		// columns configured on that grid.
		ListGridView listGridView = this.getControl(billList.getListGridViewKey());
		List<Control> items = listGridView.getItems();
		// key=字段名,value=(标题, 是否为下拉或复选框列)
		Map<String, Tuple<String, Boolean>> fieldKeyAndCaptionMap = new LinkedHashMap<>(items.size());

		for (Control control : items) {
			ListColumn listColumn = (ListColumn) control;
			if (HRStringUtils.equals(listColumn.getListFieldKey(), "fseq")) {
				continue;
			}
			// Combo and checkbox columns are flagged so writerContent can replace stored values
			// with display text.
			Boolean isComboListColumn = listColumn instanceof ComboListColumn || listColumn instanceof CheckBoxListColumn;
			Tuple<String, Boolean> captionAndIsCombo = new Tuple(listColumn.getCaption().getLocaleValue(), isComboListColumn);
			// A repeated field key overwrites the earlier caption but keeps its first position,
			// because LinkedHashMap.put keeps insertion order for an existing key.
			fieldKeyAndCaptionMap.put(listColumn.getListFieldKey(), captionAndIsCombo);
		}
		return fieldKeyAndCaptionMap;
	}

	/**
	 * 列表选中的行或者是列表过滤条件
	 *
	 * @param billList
	 * @return
	 */
	private List<QFilter> getQFiltersBy(BillList billList) {
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		List<QFilter> qFilters;
		// With no selected rows, the list's current filter parameters are used, so the export
		// covers whatever the list is filtered to, including the id restriction from setFilter.
		if (selectedRows == null || selectedRows.isEmpty()) {
			qFilters = billList.generalFilterParameter().getQFilters();
		} else {
			// Selected primary keys are cast to Long; a key of any other type throws
			// ClassCastException here.
			List<Long> selectedRowIds = selectedRows.stream()
					.map(ListSelectedRow::getPrimaryKeyValue).map(pkValue -> (Long) pkValue).collect(Collectors.toList());
			qFilters = Collections.singletonList(new QFilter("id", "in", selectedRowIds));
		}
		return qFilters;
	}

	/**
	 * 生成excel文件
	 *
	 * @param wb
	 * @return
	 * @throws IOException
	 */
	private String writeFile(SXSSFWorkbook wb) throws IOException {
		// The name of the hcsi_dclrecord row whose id was passed as "dclRecordId" becomes the
		// file-name prefix; if no row is found, the prefix is empty.
		Object dclRecordId = getView().getFormShowParameter().getCustomParam("dclRecordId");
		DynamicObject dclRecordDy = HRBaseServiceHelper.create("hcsi_dclrecord")
				.queryOriginalOne("name", new QFilter("id", "=", dclRecordId).toArray());
		ByteArrayOutputStream outStream = null;
		ByteArrayInputStream inStream = null;
		try {
			outStream = new ByteArrayOutputStream();
			// The workbook is written to memory first, then re-read as an input stream, because
			// the temp file cache takes an InputStream.
			wb.write(outStream);
			outStream.flush();
			inStream = new ByteArrayInputStream(outStream.toByteArray());
			String dclRecordName = (dclRecordDy == null) ? "" : dclRecordDy.getString("name");
			// The timestamp has ten digits (month, day, hour, minute, second) and no year, so file
			// names from different years can repeat.
			SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
			String dateStr = format.format(new Date());
			String fileName = MessageFormat.format(ResManager.loadKDString("{0}更新名单_{1}","DclPersonUpdatedPlugin_5",
					"sit-hcsi-formplugin",new Object[0]), dclRecordName, dateStr) + EXCEL_SUFFIX;
			String path = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
			// The permission entity and item used for the click check are cached for this
			// temp-file URL.
			SITURLHelper.cachePermissionParamForTmpFile(path,"hcsi_dclrecord","4730fc9f000004ae");
			return path;
		} finally {
			// Both streams are closed in finally so they are released even when saving throws.
			if (null != outStream) {
				outStream.close();
			}
			if (null != inStream) {
				inStream.close();
			}
		}
	}

	/**
	 * 表头样式
	 *
	 * @param wb
	 * @return
	 */
	private CellStyle getHeadColumnStyle(SXSSFWorkbook wb) {
		// A new style is created on each call, and writerHeader calls this once per sheet, so each
		// sheet adds one header style to the workbook.
		CellStyle headColumnStyle = wb.createCellStyle();
		// 设置是否自动换行
		headColumnStyle.setWrapText(false);
		// 下边框
		headColumnStyle.setBorderBottom(BorderStyle.THIN);
		// 下边框
		headColumnStyle.setBorderBottom(BorderStyle.THIN);
		// 上边框
		headColumnStyle.setBorderTop(BorderStyle.THIN);
		// 左边框
		headColumnStyle.setBorderLeft(BorderStyle.THIN);
		// 右边框
		headColumnStyle.setBorderRight(BorderStyle.THIN);
		// 设置背景色
		headColumnStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
		// In POI, the foreground colour only shows when the fill pattern is SOLID_FOREGROUND.
		headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		// 设置居中对齐
		headColumnStyle.setAlignment(HorizontalAlignment.CENTER);
		headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		// 不隐藏单元格
		headColumnStyle.setHidden(false);
		return headColumnStyle;
	}

	/**
	 * 写入表头内容
	 *
	 * @param sheet
	 * @param wb
	 * @param fieldInfo
	 */
	private void writerHeader(SXSSFSheet sheet, SXSSFWorkbook wb, Collection<Tuple<String, Boolean>> fieldInfo) {
		// The header always occupies row 0, which is why writerContent starts data at row 1.
		CellStyle cellStyle = getHeadColumnStyle(wb);
		SXSSFRow headRow = getRow(sheet, 0);
		int index = 0;
		for (Tuple<String, Boolean> tuple : fieldInfo) {
			createCell(headRow, index, cellStyle)
					.setCellValue(tuple.item1);
			// Each header column is made four times its current width; for example, a column 2048
			// units wide becomes 8192 units.
			sheet.setColumnWidth(index, sheet.getColumnWidth(index) * 4);
			index++;
		}
	}

	/**
	 * Every cell is created through this helper so that no cell is left without the given style.
	 */
	private static SXSSFCell createCell(SXSSFRow row, int column, CellStyle style) {
		SXSSFCell cell = row.createCell(column);
		cell.setCellStyle(style);
		return cell;
	}

	/**
	 * 写入内容
	 *
	 * @param sheet
	 * @param dynamicObjects
	 */
	private void writerContent(SXSSFSheet sheet, CellStyle style, DynamicObject[] dynamicObjects,
							   Map<String, Tuple<String, Boolean>> fieldInfoMap) {
		// doExport passes in a fresh style for each sheet, and all data cells of that sheet share
		// it.
		style.setWrapText(false);
		// 通过下拉枚举 获取 选项的文本
		List<String> props = fieldInfoMap.entrySet().stream()
				.filter(entry -> Boolean.TRUE.equals(entry.getValue().item2))
				.map(Map.Entry::getKey)
				.collect(Collectors.toList());
		// Only the flagged columns are resolved; the result maps each field key to a table from
		// stored value to display text.
		Map<String, Map<String, String>> combMapMap = SitDataServiceHelper.resolveCombAndBooleanValues("hcsi_sinsurfile", props, true);

		for (int i = 0; i < dynamicObjects.length; i++) {
			DynamicObject entityDy = dynamicObjects[i];
			// Data row i is written to sheet row i + 1, below the header.
			SXSSFRow contentRow = getRow(sheet, i + 1);
			int index = 0;
			for (Map.Entry<String, Tuple<String, Boolean>> entry : fieldInfoMap.entrySet()) {
				String fieldKey = entry.getKey();
				String value = entityDy.getString(fieldKey);
				// A column with a lookup table shows the mapped text; a stored value missing from
				// that table gets null instead of its raw value.
				Map<String, String> combMap = combMapMap.get(fieldKey);
				if (combMap != null) {
					value = combMap.get(String.valueOf(value));
				}
				createCell(contentRow, index, style).setCellValue(value);
				index++;
			}
		}
	}

	/**
	 * An existing row is reused, so calling this twice with the same index never replaces a row
	 * that has already been written.
	 */
	private static SXSSFRow getRow(SXSSFSheet sheet, int rowIndex) {
		SXSSFRow row = sheet.getRow(rowIndex);
		if (row == null) {
			row = sheet.createRow(rowIndex);
		}
		return row;
	}

	private LocaleString numLabelText(int total, String label) {
		switch (label) {
			case TAB_ADD:
				return new LocaleString(MessageFormat.format(ResManager.loadKDString("新增{0}人","DclPersonUpdatedPlugin_6",
						"sit-hcsi-formplugin",new Object[0]), total));
			case TAB_UPDATE:
				return new LocaleString(MessageFormat.format(ResManager.loadKDString("更新{0}人","DclPersonUpdatedPlugin_7",
						"sit-hcsi-formplugin",new Object[0]), total));
			case TAB_DEL:
				return new LocaleString(MessageFormat.format(ResManager.loadKDString("删除{0}人","DclPersonUpdatedPlugin_8",
						"sit-hcsi-formplugin",new Object[0]), total));
			// Any label other than the three tab keys falls back to the add caption.
			default:
				return new LocaleString(MessageFormat.format(ResManager.loadKDString("新增{0}人","DclPersonUpdatedPlugin_6",
						"sit-hcsi-formplugin",new Object[0]), total));
		}
	}
}
