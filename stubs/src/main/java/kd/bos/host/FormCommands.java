// Stand-in of the Kingdee platform (kd.bos): the host runner's form and list commands (open, list, set, row, click, item, do, link, f7, upload, custom, search, remove, callback, confirm, show).
package kd.bos.host;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.report.ReportList;

public final class FormCommands {

    /** The form or list the commands act on: the one opened last (or the one a closed form was opened from). */
    private FormView view;

    /** The form commands of the runner registered last, for a server command that leaves a view open (report). */
    private static FormCommands last;

    private FormCommands() {
    }

    static void opened(FormView form) {
        last.view = form;
    }

    public static void register(Map<String, Command> commands) {
        FormCommands forms = new FormCommands();
        last = forms;
        commands.put("open", forms.reporting(forms::open));
        commands.put("list", forms.reporting(forms::list));
        commands.put("set", forms.reporting(forms::set));
        commands.put("row", forms.reporting(forms::row));
        commands.put("click", forms.reporting((args, out) -> forms.view().click(args.get(0))));
        commands.put("item", forms.reporting((args, out) -> forms.view().itemClick(args.get(0))));
        commands.put("do", forms.reporting(forms::operate));
        commands.put("link", forms.reporting(forms::link));
        commands.put("f7", forms.reporting(forms::f7));
        commands.put("upload", forms.reporting(forms::upload));
        commands.put("custom", forms.reporting((args, out) -> forms.view().customEvent(args.get(0), args.get(1), args.size() > 2 ? args.get(2) : "")));
        commands.put("search", forms.reporting(forms::search));
        commands.put("remove", forms.reporting(forms::remove));
        commands.put("callback", forms.reporting(forms::callback));
        commands.put("confirm", forms.reporting(forms::confirm));
        commands.put("show", (args, out) -> forms.view().describe().forEach(out::println));
        commands.put("close", forms.reporting((args, out) -> forms.view().close()));
    }

    /**
     * Runs a command, then the client callbacks the plug-ins asked for; prints the messages and shown forms it added to
     * the view (and to the view it was opened from); when the view closed, goes back to that one.
     */
    private Command reporting(Command command) {
        return (args, out) -> {
            Map<FormView, int[]> before = new IdentityHashMap<>();
            for (FormView v = view; v != null; v = v.getParent()) {
                before.put(v, new int[]{v.getMessages().size(), v.getShownForms().size()});
            }
            try {
                command.run(args, out);
                if (view != null) {
                    view.runClientCallBacks();
                }
            } finally {
                if (view != null) {
                    List<FormView> views = new ArrayList<>();
                    for (FormView v = view; v != null; v = v.getParent()) {
                        views.add(0, v);
                    }
                    for (FormView v : views) {
                        int[] counts = before.getOrDefault(v, new int[2]);
                        for (String message : v.getMessages().subList(counts[0], v.getMessages().size())) {
                            out.println(message);
                        }
                        for (FormShowParameter shown : v.getShownForms().subList(counts[1], v.getShownForms().size())) {
                            out.println(FormView.shownFormText(shown));
                        }
                    }
                    while (view.isClosed() && view.getParent() != null) {
                        out.println("closed " + view.getFormShowParameter().getFormId() + ", back to " + view.getParent().getFormShowParameter().getFormId());
                        view = view.getParent();
                    }
                }
            }
        };
    }

    private FormView view() {
        if (view == null) {
            throw new IllegalStateException("no form open");
        }
        return view;
    }

    /**
     * open <formId> [pk=<id>] [status=addnew|edit|view] [<param>=<value> ...]: a form the current view showed opens
     * with the parameter it was shown with (its pk, status, custom parameters and close callback), as its child.
     */
    private void open(List<String> args, HostRunner.Out out) {
        String formId = args.get(0);
        FormView parent = view;
        FormShowParameter parameter = parent == null ? null : parent.takeShownForm(formId);
        if (parameter == null) {
            parent = null;
            parameter = new FormShowParameter();
            parameter.setFormId(formId);
        } else {
            // the shown form gets its custom parameters as the client sends them back: arrays, lists, maps and the product's beans as JSON
            parameter.getCustomParams().replaceAll((k, v) -> v instanceof Object[] || v instanceof Collection || v instanceof Map
                    || v != null && v.getClass().getName().startsWith("kd.imc.") ? JSON.toJSON(v) : v);
        }
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        String status = null;
        for (String arg : args.subList(1, args.size())) {
            String[] kv = arg.split("=", 2);
            if ("pk".equals(kv[0])) {
                pk = paramValue(kv[1]);
            } else if ("status".equals(kv[0])) {
                status = kv[1];
            } else {
                parameter.setCustomParam(kv[0], paramValue(kv[1]));
            }
        }
        if (pk != null && DataStore.toLong(pk) == 0L) {
            pk = null;
        }
        DynamicObject data;
        if (pk == null) {
            data = new DynamicObject(formId);
            // the field defaults of the form's metadata (registry kind "defaults", key formId)
            JSONObject defaults = Registry.section("defaults").getJSONObject(formId);
            if (defaults != null) {
                defaults.forEach((k, v) -> data.set(k, HostRunner.dayValue(v)));
            }
        } else {
            data = DataStore.find(formId, pk);
            if (data == null) {
                throw new IllegalArgumentException("no " + formId + " row " + pk);
            }
        }
        if (status != null) {
            parameter.setStatus(OperationStatus.valueOf(status.toUpperCase()));
        } else if (parent == null || pk != null && parameter.getStatus() == OperationStatus.ADDNEW) {
            parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        }
        FormView form = new FormView(parameter, data);
        form.setParent(parent);
        List<Object> plugins = Registry.instances("form", formId);
        for (Object plugin : plugins) {
            form.addPlugin((AbstractFormPlugin) plugin);
        }
        view = form;
        out.println("opened " + formId + " status=" + parameter.getStatus() + " with " + plugins.size() + " plug-ins"
                + (parent == null ? "" : " from " + parent.getFormShowParameter().getFormId()));
        form.open(pk == null);
    }

    /** list <formId> [select=<id>,<id>]: a list the current view showed opens with the parameter it was shown with, as its child. */
    private void list(List<String> args, HostRunner.Out out) {
        String formId = args.get(0);
        FormView parent = view;
        FormShowParameter shown = parent == null ? null : parent.takeShownForm(formId);
        ListShowParameter parameter;
        if (shown instanceof ListShowParameter) {
            parameter = (ListShowParameter) shown;
        } else {
            parent = null;
            parameter = new ListShowParameter();
            parameter.setFormId(formId);
        }
        ListView list = new ListView(parameter);
        list.setParent(parent);
        List<Object> plugins = Registry.instances("list", formId);
        for (Object plugin : plugins) {
            list.addPlugin((AbstractFormPlugin) plugin);
        }
        List<Object> selected = new ArrayList<>();
        for (String arg : args.subList(1, args.size())) {
            if (arg.startsWith("select=")) {
                for (String id : arg.substring("select=".length()).split(",")) {
                    selected.add(Long.valueOf(id.trim()));
                }
            }
        }
        view = list;
        out.println("opened list " + formId + " with " + plugins.size() + " plug-ins, selected " + selected
                + (parent == null ? "" : " from " + parent.getFormShowParameter().getFormId()));
        list.open(false);
        list.getBillList().select(selected, selected.isEmpty() ? -1 : 0);
    }

    /** set <field> <value> [<row>] */
    private void set(List<String> args, HostRunner.Out out) {
        String key = args.get(0);
        FormView form = view();
        if (args.size() > 2) {
            int row = Integer.parseInt(args.get(2));
            form.getDataModel().focus(key, row);
            form.getModel().setValue(key, fieldValue(key, args.get(1), form.getModel().getValue(key, row)), row);
            out.println(key + "[" + row + "] = " + FormView.text(form.getModel().getValue(key, row)));
        } else {
            form.getModel().setValue(key, fieldValue(key, args.get(1), form.getModel().getValue(key)));
            out.println(key + " = " + FormView.text(form.getModel().getValue(key)));
        }
    }

    /** row add <entry> | row select <grid> <row>[,<row>...]: a click on rows of an entry grid or a list grid. */
    private void row(List<String> args, HostRunner.Out out) {
        FormView form = view();
        String key = args.get(1);
        if ("add".equals(args.get(0))) {
            EntryGrid grid = form.getControl(key);
            int row = form.getModel().createNewEntryRow(key);
            grid.selectRows(row);
            out.println(key + ": row " + row + " added");
        } else if ("select".equals(args.get(0))) {
            String[] parts = args.get(2).split(",");
            int[] rows = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                rows[i] = Integer.parseInt(parts[i].trim());
            }
            form.rowClick(key, rows);
            out.println(key + ": row " + args.get(2) + " selected");
        } else {
            throw new IllegalArgumentException("row add|select");
        }
    }

    /** do <opKey> [<entry>] */
    private void operate(List<String> args, HostRunner.Out out) {
        String opKey = args.get(0);
        OperationResult result = view().doOperation(opKey, OperateOption.create(), args.size() > 1 ? args.get(1) : null);
        if (result.isSuccess()) {
            out.println(opKey + ": done" + (result.getSuccessPkIds().isEmpty() ? "" : " ids=" + result.getSuccessPkIds()));
        } else {
            String message = result.getMessage();
            out.println(opKey + ": not done" + (message.isEmpty() ? "" : ": " + message.replace('\n', ' ')));
        }
    }

    /** link <field> [<index of the selected row>] on a list; link <field> <row> on a form's entry grid. */
    private void link(List<String> args, HostRunner.Out out) {
        if (!(view() instanceof ListView)) {
            int row = args.size() > 1 ? Integer.parseInt(args.get(1)) : 0;
            Control report = view.getControl("reportlistap");
            if (!view.hyperLinkClick(args.get(0), row) && !(report instanceof ReportList && ((ReportList) report).hyperLinkClick(args.get(0), row))) {
                throw new IllegalStateException("no grid listens for hyperlink clicks");
            }
            return;
        }
        ListView list = (ListView) view;
        if (args.size() > 1) {
            List<Object> pks = new ArrayList<>();
            list.getBillList().getSelectedRows().forEach(row -> pks.add(row.getPrimaryKeyValue()));
            list.getBillList().select(pks, Integer.parseInt(args.get(1)));
        }
        list.hyperLinkClick(args.get(0));
    }

    /**
     * search <control> [<field>=<value> ...]: the search of a filter panel (yyyy-MM-dd a date, mainorg=<id>[,<id>] the
     * main orgs chosen), then the list grid binds its rows again; or text entered in a search box (<field>[,<field>]=<text>).
     */
    private void search(List<String> args, HostRunner.Out out) throws Exception {
        Control control = view().getControl(args.get(0));
        Map<String, Object> values = new HashMap<>();
        List<Long> mainOrgIds = new ArrayList<>();
        List<Map<String, Object>> searchFields = new ArrayList<>();
        for (String arg : args.subList(1, args.size())) {
            String[] kv = arg.split("=", 2);
            if ("mainorg".equals(kv[0])) {
                for (String id : kv[1].split(",")) {
                    mainOrgIds.add(Long.valueOf(id));
                }
                continue;
            }
            values.put(kv[0], kv[1].matches("\\d{4}-\\d{2}-\\d{2}") ? new SimpleDateFormat("yyyy-MM-dd").parse(kv[1]) : kv[1]);
            Map<String, Object> field = new HashMap<>();
            field.put("fieldName", Arrays.asList(kv[0].split(",")));
            field.put("value", Collections.singletonList(kv[1]));
            searchFields.add(field);
        }
        if (control instanceof FilterContainer) {
            ((FilterContainer) control).search(new SearchClickEvent(control, values, new ArrayList<>(), mainOrgIds));
            ((BillList) view.getControl("billlistap")).refreshData();
        } else if (control instanceof Search) {
            SearchEnterEvent event = new SearchEnterEvent(control, searchFields);
            for (SearchEnterListener l : new ArrayList<>(((Search) control).getEnterListeners())) {
                l.search(event);
            }
        } else {
            throw new IllegalArgumentException("not a filter panel or search box: " + args.get(0));
        }
    }

    /** remove <control> [<value>]: an item removed from a chosen-rows box by its remove button (no value: all of them). */
    private void remove(List<String> args, HostRunner.Out out) {
        F7SelectedList box = view().getControl(args.get(0));
        String value = args.size() > 1 ? args.get(1) : null;
        box.getItems().removeIf(item -> value == null || value.equals(item.getValue()));
        F7SelectedListRemoveEvent event = new F7SelectedListRemoveEvent(box, value);
        for (F7SelectedListRemoveListener l : new ArrayList<>(value == null ? box.getRemoveAllListeners() : box.getRemoveListeners())) {
            l.RemoveClick(event);
        }
    }

    /**
     * f7 <field> [@<entity>:]<id>[,<id>...] [<row>]: the selection list of a base-data field (the entity is the one of
     * the field's value when not given); "f7 <field> @<entity>" only lists the rows that can be chosen.
     */
    private void f7(List<String> args, HostRunner.Out out) {
        FormView form = view();
        String field = args.get(0);
        if (args.size() > 2) {
            form.getDataModel().focus(field, Integer.parseInt(args.get(2)));
        }
        String ids = args.size() > 1 ? args.get(1) : "";
        String entity = null;
        if (ids.startsWith("@")) {
            int colon = ids.indexOf(':');
            entity = ids.substring(1, colon < 0 ? ids.length() : colon);
            ids = colon < 0 ? "" : ids.substring(colon + 1);
        } else if (form.getModel().getValue(field) instanceof DynamicObject) {
            entity = ((DynamicObject) form.getModel().getValue(field)).getDataEntityType().getName();
        }
        if (entity == null) {
            throw new IllegalArgumentException("name the entity: f7 " + field + " @<entity>:<id>");
        }
        List<Long> chosen = new ArrayList<>();
        for (String id : ids.split(",")) {
            if (!id.trim().isEmpty()) {
                chosen.add(Long.valueOf(id.trim()));
            }
        }
        List<Object> selectable = form.f7(field, entity, chosen);
        if (selectable == null) {
            out.println("f7 " + field + ": cancelled");
            return;
        }
        out.println("f7 " + field + " " + entity + " rows " + selectable);
        if (!chosen.isEmpty()) {
            out.println(field + " = " + FormView.returnedText(form.getModel().getValue(field)));
        }
    }

    /**
     * upload <control> <file> [<callbackKey>]: the file goes to the temporary file cache (and the attachment file
     * service, under the same url); the control's upload listeners get its url and name.
     */
    private void upload(List<String> args, HostRunner.Out out) throws Exception {
        byte[] content = HostRunner.current().readBytes(args.get(1));
        String name = new File(args.get(1)).getName();
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, new ByteArrayInputStream(content), 7200);
        FileServiceFactory.getAttachmentFileService().save(url, content);
        out.println("uploaded " + name + " as " + url);
        view().upload(args.get(0), args.size() > 2 ? args.get(2) : args.get(0), url, name);
    }

    /** callback <actionId> <json>: the form shown with that close callback closed returning this data. */
    private void callback(List<String> args, HostRunner.Out out) throws Exception {
        String actionId = args.get(0);
        FormView form = view();
        FormShowParameter shown = null;
        for (FormShowParameter p : form.getShownForms()) {
            if (p.getCloseCallBack() != null && actionId.equals(p.getCloseCallBack().getActionId())) {
                shown = p;
            }
        }
        Object data = args.size() > 1 ? returnData(args.get(1), shown instanceof ListShowParameter ? shown.getFormId() : null) : null;
        form.closedCallBack(actionId, data);
    }

    /**
     * Returned data from its JSON text: an object is a JSONObject (or, with "@class", that class); an array returned by
     * a list is its selected rows (primary keys of the list's entity); other JSON values as parsed; anything else the text itself.
     */
    static Object returnData(String text, String list) throws ClassNotFoundException {
        if ("null".equals(text)) {
            return null;
        }
        Object parsed;
        try {
            parsed = JSON.parse(text);
        } catch (RuntimeException e) {
            return text;
        }
        if (parsed instanceof JSONObject && ((JSONObject) parsed).containsKey("@class")) {
            JSONObject json = (JSONObject) parsed;
            Class<?> type = Class.forName((String) json.remove("@class"));
            return json.toJavaObject(type);
        }
        if (parsed instanceof JSONArray && list != null) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object pk : (JSONArray) parsed) {
                Object id = pk instanceof Integer ? Long.valueOf((Integer) pk) : pk;
                DynamicObject row = DataStore.find(list, id);
                rows.add(row == null ? new ListSelectedRow(id) : new ListSelectedRow(row));
            }
            return rows;
        }
        if (parsed instanceof Integer) {
            return Long.valueOf((Integer) parsed);
        }
        return parsed;
    }

    /** confirm <callbackId> yes|no|cancel */
    private void confirm(List<String> args, HostRunner.Out out) {
        String answer = args.get(1);
        MessageBoxResult result = "yes".equalsIgnoreCase(answer) ? MessageBoxResult.Yes
                : "no".equalsIgnoreCase(answer) ? MessageBoxResult.No : MessageBoxResult.Cancel;
        view().confirm(args.get(0), result);
    }

    /** A custom parameter: numbers (no leading zero, up to 18 digits) become Long, true/false Boolean, a JSON array or object as parsed,
     * 'text' in single quotes stays text, else String. */
    private static Object paramValue(String text) {
        if (text.startsWith("[") || text.startsWith("{")) {
            return JSON.parse(text);
        }
        if (text.length() > 1 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1);
        }
        if (text.matches("-?(0|[1-9]\\d{0,17})")) {
            return Long.valueOf(text);
        }
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        return text;
    }

    /**
     * A value typed into a field: "null"; @entity:id the stored row; a number with a point a BigDecimal (text for a text field); an integer
     * (no leading zero) of the field's current type, else Long for an id field and Integer otherwise (text when longer); yyyy-MM-dd a date;
     * true/false for a check box holding a Boolean (or still empty); 'text' in single quotes (a combo's value "1") and anything else the text.
     */
    static Object fieldValue(String key, String text, Object current) {
        if ("null".equals(text)) {
            return null;
        }
        if (text.length() > 1 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1);
        }
        if (current instanceof Boolean && text.matches("true|false")) {
            return Boolean.valueOf(text);
        }
        if (text.startsWith("@") && text.contains(":")) {
            String[] ref = text.substring(1).split(":", 2);
            DynamicObject row = DataStore.find(ref[0], Long.valueOf(ref[1]));
            if (row == null) {
                throw new IllegalArgumentException("no " + ref[0] + " row " + ref[1]);
            }
            return row;
        }
        if (text.matches("-?\\d+\\.\\d+")) {
            return current instanceof String ? text : new BigDecimal(text);
        }
        if (text.matches("-?(0|[1-9]\\d*)")) {
            if (current instanceof BigDecimal) {
                return new BigDecimal(text);
            }
            if (current instanceof String) {
                return text;
            }
            if (current instanceof Long || current == null && key.endsWith("id")) {
                return Long.valueOf(text);
            }
            return text.length() > 9 ? text : Integer.valueOf(text);
        }
        if (current == null && text.matches("true|false")) {
            return Boolean.valueOf(text);
        }
        if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        return text;
    }
}
