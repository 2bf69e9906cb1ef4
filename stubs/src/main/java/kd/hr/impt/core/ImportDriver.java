// Stand-in for the HR import framework's engine: drives one import of parsed sheet rows through the import plugins of a template, in the framework's order.
package kd.hr.impt.core;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Host;
import host.Meta;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hies.common.dto.WriteRowLogParam;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterCallOperationEventArgs;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.AfterValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;

/**
 * A row is the fields of one bill of the template's entity (forms.json: "entity", else the template id), or of the
 * entity named under "$entity". A field holding {"$imptattr": attr, prop: value} is a reference, matched in the store
 * by prop (by "id" when attr or the plugin's attribute for the field is "id"); an array is entry rows, each matched by
 * "{entry}_id"; a field "id" updates that stored record; fields with "__" are template-only columns, not properties.
 * An empty row is a blank line: its data holds no entity object and it is rejected. A bill takes as many sheet lines as its largest entry array; lines count from 1 on each sheet, a sheet per entity.
 */
public final class ImportDriver {
    /**
     * Runs an import of parsed rows: loads the template's plugins by class name, makes each row a
     * bill with a per-sheet line range and a key (its id, else a new one), and logs blank rows,
     * unmatched update ids and bad dates. Plugins are called at each stage; references are matched
     * in the store, a data-permission check runs unless a plugin fills that slot, and AFTER
     * validators see rows still without errors. Remaining bills become objects invoked per entity
     * with its mapped operation, and errors are logged back by entity and key. The report gives
     * the row count, succeeded sheet:line keys and the log.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT);

    private ImportDriver() {
    }

    public static Map<String, Object> run(String templateId, List<JSONObject> rows) {
        List<HRImportPlugin> plugins = new ArrayList<>();
        for (String className : Meta.strings(templateId, "importPlugins")) {
            try {
                plugins.add((HRImportPlugin) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(className, e);
            }
        }
        String defaultEntity = Meta.form(templateId).getString("entity") == null ? templateId : Meta.form(templateId).getString("entity");

        AfterInitContextArgs context = new AfterInitContextArgs();
        plugins.forEach(p -> p.afterInitContext(context));

        List<ImportBillData> bills = new ArrayList<>();
        Map<String, Integer> lines = new LinkedHashMap<>();
        for (JSONObject row : rows) {
            JSONObject fields = new JSONObject(new LinkedHashMap<>(row));
            String entity = fields.containsKey("$entity") ? (String) fields.remove("$entity") : defaultEntity;
            int size = 1;
            for (Object v : fields.values()) {
                size = v instanceof JSONArray ? Math.max(size, ((JSONArray) v).size()) : size;
            }
            JSONObject data = new JSONObject(new LinkedHashMap<>());
            if (!fields.isEmpty()) {
                data.put(entity, fields);
            }
            Long pk = fields.get("id") == null ? DB.genLongId(entity) : fields.getLong("id");
            int line = lines.merge(entity, size, Integer::sum) - size + 1;
            bills.add(new ImportBillData(data, entity, entity, line, line + size - 1, pk));
        }
        ImportLog log = new ImportLog();

        BeforeLoadEntityEventArgs load = new BeforeLoadEntityEventArgs(bills);
        plugins.forEach(p -> p.beforeLoadEntity(load));
        QFilter[] common = load.getCommonFilters().toArray(new QFilter[0]);
        for (ImportBillData bill : bills) {
            JSONObject fields = bill.getData().getJSONObject(bill.getMainEntityId());
            if (fields == null) {
                log.writeRowLog(bill.getSheetName(), bill.getStartIndex(), bill.getEndIndex(), "The row holds no data.");
            } else if (fields.get("id") != null && matchStored(bill, common) == null) {
                log.writeRowLog(bill.getSheetName(), bill.getStartIndex(), bill.getEndIndex(),
                    "No record with id " + bill.getPkId() + " to update.");
            } else {
                parseDates(bill, fields, log);
            }
        }

        BeforeInitValidatorEventArgs init = new BeforeInitValidatorEventArgs();
        plugins.forEach(p -> p.beforeInitValidator(init));
        plugins.forEach(p -> p.beforeValidate(new BeforeValidateEventArgs(bills)));
        for (ImportBillData bill : valid(bills, log)) {
            Map<String, String> ext = context.getExtF7Imptattrs().getOrDefault(bill.getMainEntityId(), Map.of());
            resolveReferences(bill, bill.getData().getJSONObject(bill.getMainEntityId()), ext, log, bill.getStartIndex());
        }
        Map<ValidatorEnum, AbstractValidateHandler> validators = init.getValidators();
        if (!validators.containsKey(ValidatorEnum.DATA_RULE_PERM_VALIDATOR)) {
            for (ImportBillData bill : valid(bills, log)) {
                JSONObject org = bill.getData().getJSONObject(bill.getMainEntityId()).getJSONObject("org");
                if (!OperationServiceImpl.hasDataPerm(bill.getMainEntityId(), org == null ? null : org.getLong("id"))) {
                    log.writeRowLog(bill.getSheetName(), bill.getStartIndex(), bill.getEndIndex(), "No data permission on this row.");
                }
            }
        }
        for (AbstractValidateHandler handler : validators.values()) {
            if (handler.setValidatorRole() == ValidatorOrderEnum.AFTER) {
                handler.validate(valid(bills, log), log);
            }
        }

        List<ImportBillData> validBills = valid(bills, log);
        plugins.forEach(p -> p.afterValidate(new AfterValidateEventArgs(validBills)));
        List<DynamicObject> objects = new ArrayList<>();
        Map<String, OperateOption> options = new LinkedHashMap<>();
        Map<String, String> submitOps = new LinkedHashMap<>();
        for (ImportBillData bill : validBills) {
            DynamicObject stored = matchStored(bill, common);
            DynamicObject obj = stored == null ? new DynamicObject(bill.getMainEntityId()) : Host.copy(stored);
            obj.set("id", bill.getPkId());
            fill(obj, bill.getMainEntityId(), bill.getData().getJSONObject(bill.getMainEntityId()));
            objects.add(obj);
            OperateOption option = options.computeIfAbsent(bill.getMainEntityId(), k -> new OperateOption());
            // the framework checked permission itself while validating
            option.setVariableValue("skipCheckDataPermission", "true");
            submitOps.put(bill.getMainEntityId(), "save");
        }
        BeforeCallOperationEventArgs call = new BeforeCallOperationEventArgs(objects.toArray(new DynamicObject[0]),
            validBills, options, submitOps);
        plugins.forEach(p -> p.beforeCallOperation(call));
        for (Map.Entry<String, String> op : call.getSubmitOPs().entrySet()) {
            OperationResult result = new OperationServiceImpl().localInvokeOperation(op.getValue(),
                objectsOf(call.getDynamicObjects(), op.getKey()), options.get(op.getKey()));
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                validBills.stream().filter(b -> b.getMainEntityId().equals(op.getKey())
                        && String.valueOf(b.getPkId()).equals(String.valueOf(info.getPkValue())))
                    .forEach(b -> log.writeRowLog(b.getSheetName(), b.getStartIndex(), b.getEndIndex(), info.getMessage()));
            }
        }
        plugins.forEach(p -> p.afterCallOperation(new AfterCallOperationEventArgs()));

        Map<String, Object> report = new LinkedHashMap<>();
        report.put("rows", bills.size());
        report.put("succeeded", valid(bills, log).stream().map(b -> b.getSheetName() + ":" + b.getStartIndex()).toList());
        report.put("log", log.getEntries());
        return report;
    }

    private static DynamicObject matchStored(ImportBillData bill, QFilter[] common) {
        List<QFilter> filters = new ArrayList<>(List.of(common));
        filters.add(new QFilter("id", "=", bill.getPkId()));
        List<DynamicObject> found = Store.select(bill.getMainEntityId(), filters.toArray(new QFilter[0]));
        return found.isEmpty() ? null : found.get(0);
    }

    /** A date field's cell (forms.json "dates") becomes its date; one that is not a real yyyy-MM-dd date is the row's error. */
    private static void parseDates(ImportBillData bill, JSONObject fields, ImportLog log) {
        for (String key : Meta.strings(bill.getMainEntityId(), "dates")) {
            if (fields.get(key) instanceof String && !fields.getString(key).isEmpty()) {
                try {
                    fields.put(key, Date.from(LocalDate.parse(fields.getString(key), DAY).atStartOfDay(ZoneId.systemDefault()).toInstant()));
                } catch (DateTimeParseException e) {
                    log.writeRowLog(bill.getSheetName(), bill.getStartIndex(), bill.getEndIndex(),
                        "\"" + key + "\": \"" + fields.getString(key) + "\" is not a date (yyyy-MM-dd).");
                }
            }
        }
    }

    private static List<ImportBillData> valid(List<ImportBillData> bills, ImportLog log) {
        return bills.stream().filter(b -> !log.hasError(b)).toList();
    }

    /** Finds each reference in the store and puts its "id" into the row; an entry row j reports at line start + j. */
    private static void resolveReferences(ImportBillData bill, JSONObject fields, Map<String, String> ext, ImportLog log, int line) {
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            if (e.getValue() instanceof JSONArray) {
                JSONArray entries = (JSONArray) e.getValue();
                for (int j = 0; j < entries.size(); j++) {
                    resolveReferences(bill, entries.getJSONObject(j), ext, log, bill.getStartIndex() + j);
                }
            } else if (e.getValue() instanceof JSONObject && ((JSONObject) e.getValue()).containsKey("$imptattr")) {
                JSONObject ref = (JSONObject) e.getValue();
                String attr = ext.getOrDefault(e.getKey(), ref.getString("$imptattr"));
                List<QFilter> filters = new ArrayList<>();
                for (Map.Entry<String, Object> cell : ref.entrySet()) {
                    boolean byId = "id".equals(attr);
                    if (cell.getValue() != null && !"$imptattr".equals(cell.getKey()) && byId == "id".equals(cell.getKey())) {
                        filters.add(new QFilter(cell.getKey(), "=", cell.getValue()));
                    }
                }
                String target = Meta.ref(bill.getMainEntityId(), e.getKey());
                if (filters.isEmpty()) {
                    continue;
                }
                List<DynamicObject> found = target == null ? List.of() : Store.select(target, filters.toArray(new QFilter[0]));
                if (found.isEmpty()) {
                    log.writeRowLog(new WriteRowLogParam(bill.getSheetName(), bill.getStartIndex(), bill.getEndIndex(), line, 0,
                        "\"" + e.getKey() + "\": no " + target + " with " + filters + "."));
                } else {
                    ref.put("id", found.get(0).getLong("id"));
                }
            }
        }
    }

    /** Sets the row's fields on the object: references as stored objects, entries as rows, yyyy-MM-dd texts as dates. */
    private static void fill(DynamicObject obj, String entity, JSONObject fields) {
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            if (key.contains("__") || key.startsWith("$") || "id".equals(key) || key.endsWith("_id")) {
                continue;
            }
            if (v instanceof JSONObject) {
                Long id = ((JSONObject) v).getLong("id");
                v = id == null ? null : Store.find(Meta.ref(entity, key), id);
            } else if (v instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object item : (JSONArray) v) {
                    JSONObject entry = (JSONObject) item;
                    DynamicObject row = rows.stream().filter(r -> entry.get(key + "_id") != null
                        && r.getLong("id") == entry.getLongValue(key + "_id")).findFirst().orElseGet(rows::addNew);
                    fill(row, entity, entry);
                }
                continue;
            } else if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}")) {
                v = Store.parseDate((String) v);
            } else if (v instanceof Integer) {
                v = ((Integer) v).longValue();
            }
            obj.set(key, v);
        }
    }

    private static DynamicObject[] objectsOf(Object[] objects, String entity) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object o : objects) {
            if (o instanceof DynamicObject && entity.equals(((DynamicObject) o).getDataEntityType().getName())) {
                list.add((DynamicObject) o);
            } else if (o instanceof Map) {
                @SuppressWarnings("unchecked")
                List<DynamicObject> of = ((Map<String, List<DynamicObject>>) o).getOrDefault(entity, List.of());
                list.addAll(of);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }
}
