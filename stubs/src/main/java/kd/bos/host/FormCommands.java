// Stand-in of the Kingdee platform (kd.bos): the host runner's form and list commands (open, list, set, row, item, do, link, show).
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class FormCommands {

    /** The form or list the commands act on: the one opened last. */
    private FormView view;

    private FormCommands() {
    }

    public static void register(Map<String, Command> commands) {
        FormCommands forms = new FormCommands();
        commands.put("open", forms.reporting(forms::open));
        commands.put("list", forms.reporting(forms::list));
        commands.put("set", forms.reporting(forms::set));
        commands.put("row", forms.reporting(forms::row));
        commands.put("item", forms.reporting((args, out) -> forms.view().itemClick(args.get(0))));
        commands.put("do", forms.reporting(forms::operate));
        commands.put("link", forms.reporting(forms::link));
        commands.put("show", (args, out) -> forms.view().describe().forEach(out::println));
    }

    /** Runs a command, then prints the messages and shown forms it added to the view. */
    private Command reporting(Command command) {
        return (args, out) -> {
            FormView before = view;
            int messages = view == null ? 0 : view.getMessages().size();
            int forms = view == null ? 0 : view.getShownForms().size();
            try {
                command.run(args, out);
            } finally {
                if (view != null) {
                    if (view != before) {
                        messages = 0;
                        forms = 0;
                    }
                    for (String message : view.getMessages().subList(messages, view.getMessages().size())) {
                        out.println(message);
                    }
                    for (FormShowParameter shown : view.getShownForms().subList(forms, view.getShownForms().size())) {
                        out.println(FormView.shownFormText(shown));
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

    /** open <formId> [pk=<id>] [status=addnew|edit|view] [<param>=<value> ...] */
    private void open(List<String> args, HostRunner.Out out) {
        String formId = args.get(0);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        Object pk = null;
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
        DynamicObject data;
        if (pk == null) {
            data = new DynamicObject(formId);
        } else {
            data = DataStore.find(formId, pk);
            if (data == null) {
                throw new IllegalArgumentException("no " + formId + " row " + pk);
            }
        }
        parameter.setStatus(status != null ? OperationStatus.valueOf(status.toUpperCase())
                : pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        FormView form = new FormView(parameter, data);
        List<Object> plugins = Registry.instances("form", formId);
        for (Object plugin : plugins) {
            form.addPlugin((AbstractFormPlugin) plugin);
        }
        view = form;
        out.println("opened " + formId + " status=" + parameter.getStatus() + " with " + plugins.size() + " plug-ins");
        form.open(pk == null);
    }

    /** list <formId> [select=<id>,<id>] */
    private void list(List<String> args, HostRunner.Out out) {
        String formId = args.get(0);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        ListView list = new ListView(parameter);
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
        list.getBillList().select(selected, selected.isEmpty() ? -1 : 0);
        view = list;
        out.println("opened list " + formId + " with " + plugins.size() + " plug-ins, selected " + selected);
        list.open(false);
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

    /** row add <entry> | row select <entry> <row> */
    private void row(List<String> args, HostRunner.Out out) {
        FormView form = view();
        String entry = args.get(1);
        EntryGrid grid = form.getControl(entry);
        if ("add".equals(args.get(0))) {
            int row = form.getModel().createNewEntryRow(entry);
            grid.selectRows(row);
            out.println(entry + ": row " + row + " added");
        } else if ("select".equals(args.get(0))) {
            int row = Integer.parseInt(args.get(2));
            grid.selectRows(row);
            form.getDataModel().setEntryCurrentRow(entry, row);
            out.println(entry + ": row " + row + " selected");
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

    /** link <field> [<index of the selected row>] */
    private void link(List<String> args, HostRunner.Out out) {
        if (!(view() instanceof ListView)) {
            throw new IllegalStateException("link needs a list");
        }
        ListView list = (ListView) view;
        if (args.size() > 1) {
            List<Object> pks = new ArrayList<>();
            list.getBillList().getSelectedRows().forEach(row -> pks.add(row.getPrimaryKeyValue()));
            list.getBillList().select(pks, Integer.parseInt(args.get(1)));
        }
        list.hyperLinkClick(args.get(0));
    }

    /** A custom parameter: numbers become Long, true/false Boolean, else String. */
    private static Object paramValue(String text) {
        if (text.matches("-?\\d+")) {
            return Long.valueOf(text);
        }
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        return text;
    }

    /**
     * A value typed into a field: "null"; @entity:id the stored row; a number with a point a BigDecimal; an integer
     * (no leading zero) of the field's current type, else Long for an id field and Integer otherwise; else the text.
     */
    static Object fieldValue(String key, String text, Object current) {
        if ("null".equals(text)) {
            return null;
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
            return new BigDecimal(text);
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
            return Integer.valueOf(text);
        }
        return text;
    }
}
