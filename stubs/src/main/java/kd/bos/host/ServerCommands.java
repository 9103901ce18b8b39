// Stand-in of the Kingdee platform (kd.bos): the host runner's server-side commands: op, task, print, report, convert, import, mq.
package kd.bos.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mvc.form.FormView;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.DecimalField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class ServerCommands {

    private ServerCommands() {
    }

    public static void register(Map<String, Command> commands) {
        commands.put("op", ServerCommands::op);
        commands.put("task", ServerCommands::task);
        commands.put("print", ServerCommands::print);
        commands.put("report", ServerCommands::report);
        commands.put("convert", ServerCommands::convert);
        commands.put("import", ServerCommands::importFile);
        int[] messages = {0};
        commands.put("mq", (args, out) -> mq(args, out, "msg-" + (++messages[0])));
    }

    /** op <entity> <opKey> <id>[,<id>...] */
    private static void op(List<String> args, HostRunner.Out out) {
        String entity = args.get(0);
        String opKey = args.get(1);
        List<DynamicObject> rows = new ArrayList<>();
        for (String id : args.get(2).split(",")) {
            DynamicObject row = DataStore.find(entity, id.trim());
            if (row == null) {
                out.println("no " + entity + " row " + id);
            } else {
                rows.add(row);
            }
        }
        OperationResult result = OperationServiceHelper.executeOperate(opKey, entity, rows.toArray(new DynamicObject[0]), OperateOption.create());
        printResult(result, out);
    }

    /** The result's errors (validators', plug-ins', or the message of a rolled back transaction), then success and the rows done. */
    private static void printResult(OperationResult result, HostRunner.Out out) {
        for (IOperateInfo error : result.getAllErrorOrValidateInfo()) {
            Object pk = error instanceof OperateErrorInfo ? ((OperateErrorInfo) error).getPkValue() : "";
            out.println("error " + pk + ": " + error.getMessage());
        }
        if (result.getAllErrorOrValidateInfo().isEmpty() && !result.isSuccess() && !result.getMessage().isEmpty()) {
            out.println("error: " + result.getMessage());
        }
        out.println((result.isSuccess() ? "success" : "failed") + ", done for " + result.getSuccessPkIds());
    }

    /**
     * task <jobId or class> [<json params>]: Registry kind "task" maps a job id to its class. The job ran in the
     * background: the handlers registered under kind "taskclick" for the job id are then run as if its notice
     * were clicked, on a view whose messages are printed.
     */
    private static void task(List<String> args, HostRunner.Out out) {
        List<String> names = Registry.names("task", args.get(0));
        String className = names.isEmpty() ? args.get(0) : names.get(0);
        Map<String, Object> params = new HashMap<>();
        if (args.size() > 1) {
            params.putAll(JSON.parseObject(args.get(1)));
        }
        AbstractTask task = (AbstractTask) Registry.newInstance(className);
        // The job runs on the calling thread and has finished before the click handlers below run.
        // The platform's scheduler, by contrast, runs jobs in the background.
        task.execute(RequestContext.get(), params);
        out.println("task " + className + " finished");
        if (task.getCustomData() != null) {
            out.println("task data: " + JSON.toJSONString(new TreeMap<>(task.getCustomData())));
        }
        for (Object click : Registry.instances("taskclick", args.get(0))) {
            TaskInfo taskInfo = new TaskInfo();
            taskInfo.setTaskEnd(true);
            taskInfo.setData(task.getCustomData() == null ? null : JSON.toJSONString(task.getCustomData()));
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(args.get(0));
            FormView view = new FormView(parameter, new DynamicObject(args.get(0)));
            ((AbstractTaskClick) click).initialize(taskInfo, view);
            ((AbstractTaskClick) click).click(new ClickEventArgs(view));
            printMessages(view, 0, out);
        }
    }

    /** print <templateId> <entity> <id>: the main data row is the bill's own values; prints the plug-ins' custom rows. */
    private static void print(List<String> args, HostRunner.Out out) {
        String entity = args.get(1);
        DynamicObject bill = DataStore.find(entity, args.get(2));
        if (bill == null) {
            out.println("no " + entity + " row " + args.get(2));
            return;
        }
        DataRowSet mainRow = new DataRowSet();
        for (Map.Entry<String, Object> e : bill.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof BigDecimal) {
                mainRow.put(e.getKey(), new DecimalField((BigDecimal) v));
            } else if (v instanceof String) {
                mainRow.put(e.getKey(), new TextField((String) v));
            }
        }
        CustomDataLoadEvent evt = new CustomDataLoadEvent(new CustomDataSource(entity, bill.getPkValue(), mainRow));
        for (Object plugIn : Registry.instances("print", args.get(0))) {
            ((AbstractPrintPlugin) plugIn).loadCustomData(evt);
        }
        for (DataRowSet row : evt.getCustomDataRows()) {
            StringBuilder line = new StringBuilder("row:");
            for (Map.Entry<String, Field> f : row.getFields().entrySet()) {
                Object v = f.getValue().getValue();
                line.append(' ').append(f.getKey()).append('=').append(v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v);
            }
            out.println(line.toString());
        }
    }

    /**
     * report <formId> [<filter>=<value> ...]: Registry kind "report" maps the report form to its form plug-ins and
     * its data plug-in. The report form opens with the form plug-ins (they set the default filters), the given
     * filters are set like typed values (yyyy-MM-dd is a date; @entity:id[,@entity:id] rows of a multi-select
     * field), verifyQuery may refuse the query, then the data plug-in's query runs and its rows are printed.
     */
    private static void report(List<String> args, HostRunner.Out out) throws Exception {
        String formId = args.get(0);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        FormView form = new FormView(parameter, new DynamicObject(formId));
        AbstractReportListDataPlugin dataPlugin = null;
        for (Object plugin : Registry.instances("report", formId)) {
            if (plugin instanceof AbstractReportListDataPlugin) {
                dataPlugin = (AbstractReportListDataPlugin) plugin;
            } else {
                form.addPlugin((AbstractFormPlugin) plugin);
            }
        }
        if (dataPlugin == null) {
            throw new IllegalArgumentException("no data plug-in registered for report " + formId);
        }
        int messages = 0;
        try {
            form.open(true);
            FormCommands.opened(form);
            for (String arg : args.subList(1, args.size())) {
                String[] kv = arg.split("=", 2);
                Object current = form.getModel().getValue(kv[0]);
                // a multi-select field of the form's metadata (registry kind "control": MulBasedataEdit) with no default
                boolean multi = Registry.names("control", formId + "." + kv[0]).toString().contains("MulBasedataEdit");
                form.getModel().setValue(kv[0], filterValue(kv[0], kv[1], multi && current == null ? new Object[0] : current));
            }
            ReportQueryParam queryParam = new ReportQueryParam(new FilterInfo(filterValues(form.getModel().getDataEntity())));
            for (AbstractFormPlugin plugin : form.getPlugins()) {
                if (plugin instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) plugin).verifyQuery(queryParam)) {
                    messages = printMessages(form, messages, out);
                    out.println("query refused");
                    return;
                }
            }
            DataSet rows;
            try {
                rows = dataPlugin.query(queryParam, null);
            } catch (Exception e) {
                throw e;
            } catch (Throwable t) {
                throw new IllegalStateException(t);
            }
            messages = printMessages(form, messages, out);
            if (rows == null) {
                out.println("no rows");
                return;
            }
            String[] names = rows.getRowMeta().getFieldNames();
            // the report's view stays open (FormCommands.opened): "link <field> <row>" reaches the listeners of its report list
            Control grid = form.getControl("reportlistap");
            int count = 0;
            for (kd.bos.algo.Row row : rows) {
                StringBuilder line = new StringBuilder("row:");
                DynamicObject rowData = new DynamicObject("reportlistap");
                for (int i = 0; i < names.length; i++) {
                    line.append(' ').append(names[i]).append('=').append(text(row.get(i)));
                    rowData.set(names[i], row.get(i));
                }
                if (grid instanceof ReportList) {
                    ((ReportList) grid).getRows().add(rowData);
                }
                out.println(line.toString());
                count++;
            }
            out.println(count + " rows");
        } finally {
            printMessages(form, messages, out);
        }
    }

    private static int printMessages(FormView form, int from, HostRunner.Out out) {
        List<String> messages = form.getMessages();
        for (String message : messages.subList(from, messages.size())) {
            out.println(message);
        }
        return messages.size();
    }

    private static Object filterValue(String key, String text, Object current) throws Exception {
        if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        }
        if (current instanceof Object[] || current instanceof DynamicObjectCollection) {
            // a multi-select base-data field: rows holding the selected objects
            DynamicObjectCollection selected = new DynamicObjectCollection();
            for (String ref : text.split(",")) {
                DynamicObject row = new DynamicObject(key);
                row.set("fbasedataid", FormCommands.fieldValue(key, ref, null));
                selected.add(row);
            }
            return selected;
        }
        return FormCommands.fieldValue(key, text, current);
    }

    /** The report form's values as a query's filter: a multi-select field gives the selected objects (Object[] of ids: objects with that id). */
    private static Map<String, Object> filterValues(DynamicObject filterRow) {
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<String, Object> e : filterRow.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof Object[]) {
                DynamicObjectCollection objects = new DynamicObjectCollection();
                for (Object id : (Object[]) v) {
                    DynamicObject obj = new DynamicObject(e.getKey());
                    obj.set("id", id);
                    objects.add(obj);
                }
                v = objects;
            } else if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection objects = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    objects.add(row.containsProperty("fbasedataid") ? row.getDynamicObject("fbasedataid") : row);
                }
                v = objects;
            }
            values.put(e.getKey(), v);
        }
        return values;
    }

    /**
     * convert <ruleId> <id>[,<id>...]: Registry kind "convert" maps a rule to {"source": entity, "target": entity,
     * "plugins": [classes], "entry": [source entry, target entry], "fields": {target field: source field},
     * "values": {target field: fixed value}, "skip": {source entry field: value of rows not converted}}. Each
     * selected source bill gives one target bill: same-named (and "fields"-mapped) header fields, fixed values, and one target entry
     * row per source entry row. The plug-ins hear afterBuildQueryParemeter (the fields they add are read even when no row
     * holds them), beforeBuildRowCondition and afterConvert;
     * then the targets are saved through the target's save operation and printed.
     */
    private static void convert(List<String> args, HostRunner.Out out) {
        JSONObject rule = Registry.section("convert").getJSONObject(args.get(0));
        if (rule == null) {
            throw new IllegalArgumentException("no conversion rule " + args.get(0));
        }
        String source = rule.getString("source");
        String target = rule.getString("target");
        JSONArray entry = rule.getJSONArray("entry");
        String srcEntry = entry == null ? null : entry.getString(0);
        String tgtEntry = entry == null ? null : entry.getString(1);
        JSONObject fields = rule.containsKey("fields") ? rule.getJSONObject("fields") : new JSONObject();
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        JSONArray pluginNames = rule.getJSONArray("plugins");
        for (int i = 0; pluginNames != null && i < pluginNames.size(); i++) {
            AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Registry.newInstance(pluginNames.getString(i));
            plugin.initialize(EntityMetadataCache.getDataEntityType(source), EntityMetadataCache.getDataEntityType(target));
            plugins.add(plugin);
        }

        List<DynamicObject> sources = new ArrayList<>();
        List<ListSelectedRow> selectedRows = new ArrayList<>();
        for (String id : args.get(1).split(",")) {
            DynamicObject bill = DataStore.find(source, id.trim());
            if (bill == null) {
                out.println("no " + source + " row " + id);
            } else {
                sources.add(bill);
                selectedRows.add(new ListSelectedRow(bill));
            }
        }
        AfterBuildQueryParemeterEventArgs queryArgs = new AfterBuildQueryParemeterEventArgs();
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterBuildQueryParemeter(queryArgs);
        }
        BeforeBuildRowConditionEventArgs rowArgs = new BeforeBuildRowConditionEventArgs(selectedRows);
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.beforeBuildRowCondition(rowArgs);
        }

        ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
        Map<String, DynamicProperty> properties = new LinkedHashMap<>();
        List<DynamicObject> targetBills = new ArrayList<>();
        for (DynamicObject bill : sources) {
            DynamicObject targetBill = new DynamicObject(target);
            mapFields(bill, targetBill, fields);
            if (rule.containsKey("values")) {
                rule.getJSONObject("values").forEach(targetBill::set);
            }
            ExtendedDataEntity extBill = new ExtendedDataEntity(targetBill);
            List<DynamicObject> billRows = new ArrayList<>();
            List<ExtendedDataEntity> extRows = new ArrayList<>();
            DynamicObjectCollection srcRows = srcEntry == null ? null : bill.getDynamicObjectCollection(srcEntry);
            if (srcRows == null || srcRows.isEmpty()) {
                billRows.add(sourceRow(bill, null, null, properties));
            } else {
                DynamicObjectCollection tgtRows = targetBill.getDynamicObjectCollection(tgtEntry);
                JSONObject skip = rule.containsKey("skip") ? rule.getJSONObject("skip") : new JSONObject();
                for (DynamicObject srcRow : srcRows) {
                    if (skip.entrySet().stream().anyMatch(e -> String.valueOf(e.getValue()).equals(srcRow.getString(e.getKey())))) {
                        continue;
                    }
                    DynamicObject tgtRow = tgtRows.addNew();
                    mapFields(srcRow, tgtRow, fields);
                    DynamicObject row = sourceRow(bill, srcEntry, srcRow, properties);
                    billRows.add(row);
                    List<DynamicObject> rowSource = new ArrayList<>();
                    rowSource.add(row);
                    ExtendedDataEntity extRow = new ExtendedDataEntity(tgtRow);
                    extRow.setValue("ConvertSource", rowSource);
                    extRows.add(extRow);
                }
            }
            extBill.setValue("ConvertSource", billRows);
            targets.add(target, extBill);
            for (ExtendedDataEntity extRow : extRows) {
                targets.add(tgtEntry, extRow);
            }
            targetBills.add(targetBill);
        }
        for (String field : queryArgs.getSrcFields()) {
            properties.computeIfAbsent(field, k -> new DynamicProperty(k, Object.class));
        }
        AfterConvertEventArgs convertArgs = new AfterConvertEventArgs(targets, properties);
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterConvert(convertArgs);
        }
        out.println("converted " + targetBills.size() + " " + source + " -> " + target);
        if (targetBills.isEmpty()) {
            return;
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", target,
                targetBills.toArray(new DynamicObject[0]), OperateOption.create());
        printResult(result, out);
        for (DynamicObject targetBill : targetBills) {
            if (result.getSuccessPkIds().contains(targetBill.getPkValue())) {
                out.println(describe(targetBill, ""));
            }
        }
    }

    /** Same-named fields, then the rule's mapped fields (target <- source); not ids, entries or entry seq. */
    private static void mapFields(DynamicObject from, DynamicObject to, JSONObject fields) {
        for (Map.Entry<String, Object> e : from.values().entrySet()) {
            if (!"id".equals(e.getKey()) && !"seq".equals(e.getKey()) && !(e.getValue() instanceof DynamicObjectCollection)) {
                to.set(e.getKey(), e.getValue());
            }
        }
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            if (from.containsProperty(e.getValue().toString())) {
                to.set(e.getKey(), from.get(e.getValue().toString()));
            }
        }
    }

    /**
     * A row of the conversion's source query: the bill's fields (a referenced object as its id), then the entry
     * row's fields as "entry.field" and, where the bill has no field of that name, as "field".
     */
    private static DynamicObject sourceRow(DynamicObject bill, String entry, DynamicObject entryRow, Map<String, DynamicProperty> properties) {
        DynamicObject row = new DynamicObject(bill.getDataEntityType().getName());
        for (Map.Entry<String, Object> e : bill.values().entrySet()) {
            if (!(e.getValue() instanceof DynamicObjectCollection)) {
                row.set(e.getKey(), queryValue(e.getValue()));
            }
        }
        if (entryRow != null) {
            for (Map.Entry<String, Object> e : entryRow.values().entrySet()) {
                if (!(e.getValue() instanceof DynamicObjectCollection)) {
                    row.set(entry + "." + e.getKey(), queryValue(e.getValue()));
                    if (!bill.containsProperty(e.getKey())) {
                        row.set(e.getKey(), queryValue(e.getValue()));
                    }
                }
            }
        }
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            properties.computeIfAbsent(e.getKey(),
                    k -> new DynamicProperty(k, e.getValue() == null ? Object.class : e.getValue().getClass()));
        }
        return row;
    }

    private static Object queryValue(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /**
     * import <formId> <file.xlsx> [<option>=<value> ...]: Registry kind "import" maps a form to its import plug-in.
     * The first sheet's first row holds the field keys ("a.b": field b of the referenced object a), each further
     * row is one bill; the plug-in imports them in batches; prints the log, the batches' results and the count.
     */
    private static void importFile(List<String> args, HostRunner.Out out) throws Exception {
        String formId = args.get(0);
        List<String> names = Registry.names("import", formId);
        if (names.isEmpty()) {
            throw new IllegalArgumentException("no import plug-in registered for " + formId);
        }
        BatchImportPlugin plugin = (BatchImportPlugin) Registry.newInstance(names.get(0));
        Map<String, Object> option = new HashMap<>();
        for (String arg : args.subList(2, args.size())) {
            String[] kv = arg.split("=", 2);
            option.put(kv[0], kv[1]);
        }
        List<ImportBillData> bills = new ArrayList<>();
        try (InputStream in = open(args.get(1)); Workbook workbook = WorkbookFactory.create(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            Row header = sheet.getRow(sheet.getFirstRowNum());
            for (int r = sheet.getFirstRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if (row == null) {
                    continue;
                }
                JSONObject data = new JSONObject(new LinkedHashMap<>());
                for (Cell keyCell : header) {
                    Object v = cellValue(row.getCell(keyCell.getColumnIndex()));
                    if (v != null) {
                        data.put(keyCell.getStringCellValue().trim(), v);
                    }
                }
                if (!data.isEmpty()) {
                    bills.add(new ImportBillData(data, r + 1));
                }
            }
        }
        ImportLogger logger = new ImportLogger();
        List<ApiResult> results = plugin.importBills(new ImportContext(formId, option), bills, logger);
        for (String line : logger.getLines()) {
            out.println(line);
        }
        for (ApiResult result : results) {
            out.println(result.getSuccess() ? "saved " + result.getData() : "not saved: " + result.getMessage());
        }
        out.println("imported " + bills.size() + " bills, " + logger.getFailed() + " failed");
    }

    /** A file by path (absolute or from the working folder), else a class-path resource. */
    private static InputStream open(String name) throws Exception {
        File f = new File(name);
        if (f.exists()) {
            return new FileInputStream(f);
        }
        InputStream in = ServerCommands.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
        if (in == null) {
            throw new IllegalArgumentException("file not found: " + name);
        }
        return in;
    }

    private static Object cellValue(Cell cell) {
        if (cell == null) {
            return null;
        }
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case STRING:
                String s = cell.getStringCellValue().trim();
                return s.isEmpty() ? null : s;
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return cell.getDateCellValue();
                }
                BigDecimal number = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros();
                return number.scale() < 0 ? number.setScale(0) : number;
            case BOOLEAN:
                return cell.getBooleanCellValue();
            default:
                return null;
        }
    }

    /**
     * mq <queue> <json message>: Registry kind "mq" maps a queue to its consumer (a kd.bos.mq.MessageConsumer).
     * The message is delivered as plain Java values (a JSON array as an ArrayList, an object as a map); prints how
     * the consumer settled it.
     */
    private static void mq(List<String> args, HostRunner.Out out, String messageId) {
        List<String> names = Registry.names("mq", args.get(0));
        if (names.isEmpty()) {
            throw new IllegalArgumentException("no consumer registered for queue " + args.get(0));
        }
        MessageConsumer consumer = (MessageConsumer) Registry.newInstance(names.get(0));
        List<String> settled = new ArrayList<>();
        MessageAcker acker = new MessageAcker() {
            @Override
            public void ack(String id) {
                settled.add("ack " + id);
            }

            @Override
            public void deny(String id) {
                settled.add("deny " + id);
            }

            @Override
            public void discard(String id) {
                settled.add("discard " + id);
            }
        };
        // The resend flag is always false here, and the message id comes from a counter kept per
        // registration (msg-1, msg-2, and so on). A real broker supplies its own ids and marks a
        // redelivered message as resent.
        consumer.onMessage(plain(JSON.parse(args.get(1))), messageId, false, acker);
        if (settled.isEmpty()) {
            out.println("message " + messageId + " not settled");
        }
        for (String line : settled) {
            out.println(line);
        }
    }

    private static Object plain(Object json) {
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object o : (JSONArray) json) {
                list.add(plain(o));
            }
            return list;
        }
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((JSONObject) json).entrySet()) {
                map.put(e.getKey(), plain(e.getValue()));
            }
            return map;
        }
        return json;
    }

    /** A row as "entity id: field=value ...", then its entries' rows indented. */
    private static String describe(DynamicObject row, String indent) {
        StringBuilder line = new StringBuilder(indent).append(row.getDataEntityType().getName()).append(' ').append(row.getPkValue()).append(':');
        List<String> entries = new ArrayList<>();
        for (Map.Entry<String, Object> e : new TreeMap<>(row.values()).entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject entryRow : (DynamicObjectCollection) v) {
                    entries.add(describe(entryRow, indent + "  "));
                }
            } else if (!"id".equals(e.getKey()) && v != null) {
                line.append(' ').append(e.getKey()).append('=').append(text(v));
            }
        }
        for (String entry : entries) {
            line.append('\n').append(entry);
        }
        return line.toString();
    }

    private static String text(Object v) {
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v).replace(" 00:00:00", "");
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getDataEntityType().getName() + ":" + ((DynamicObject) v).getPkValue();
        }
        return String.valueOf(v);
    }
}
