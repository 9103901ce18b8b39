// Stand-in of the Kingdee platform (kd.bos): the one view implementation; runs a form's plug-ins and records what they do.
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.HostRunner;
import kd.bos.host.Registry;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {

    /** Operations that send the form's data row to OperationServiceHelper even with no plug-in registered. */
    private static final List<String> DATA_OPERATIONS = Arrays.asList("save", "submit", "audit", "delete", "disable");

    private final FormShowParameter parameter;
    private final FormDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<AbstractFormPlugin, List<String>> itemClickKeys = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();

    public FormView(FormShowParameter parameter, DynamicObject dataEntity) {
        this.parameter = parameter;
        this.model = new FormDataModel(this, dataEntity);
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** The open life cycle; afterCreateNewData only for a new row. */
    public void open(boolean isNew) {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.initialize();
        }
        for (AbstractFormPlugin p : plugins) {
            p.registerListener(e);
        }
        if (isNew) {
            for (AbstractFormPlugin p : plugins) {
                p.afterCreateNewData(e);
            }
        }
        for (AbstractFormPlugin p : plugins) {
            p.beforeBindData(e);
        }
        for (AbstractFormPlugin p : plugins) {
            p.afterBindData(e);
        }
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public FormDataModel getDataModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    /** The control class: registry kind "control", key "formId.controlKey"; else a grid for an entry; else a plain control. */
    protected Control createControl(String key) {
        List<String> names = Registry.names("control", parameter.getFormId() + "." + key);
        Control control;
        if (!names.isEmpty()) {
            control = (Control) Registry.newInstance(names.get(0));
        } else if (model.getDataEntity().get(key) instanceof DynamicObjectCollection) {
            control = new EntryGrid();
        } else {
            control = new Control();
        }
        control.setKey(key);
        return control;
    }

    public void addItemClickListeners(AbstractFormPlugin plugin, String... keys) {
        itemClickKeys.computeIfAbsent(plugin, k -> new ArrayList<>()).addAll(Arrays.asList(keys));
    }

    /** A click on a toolbar item: itemClick on each plug-in listening to a toolbar. */
    public void itemClick(String itemKey) {
        for (Map.Entry<AbstractFormPlugin, List<String>> e : itemClickKeys.entrySet()) {
            if (!e.getValue().isEmpty()) {
                e.getKey().itemClick(new ItemClickEvent(getControl(e.getValue().get(0)), itemKey));
            }
        }
    }

    void firePropertyChanged(PropertyChangedArgs args) {
        for (AbstractFormPlugin p : plugins) {
            p.propertyChanged(args);
        }
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    public List<String> getMessages() {
        return messages;
    }

    @Override
    public void showForm(FormShowParameter shown) {
        shownForms.add(shown);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void updateView(String key, int row) {
        // the model is the view here: nothing to push to a client
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return doOperation(operateKey, option, null);
    }

    /**
     * beforeDoOperation (a cancel stops it), then the data operation on the form's row, or the model's own entry
     * operation (newentry/newdiscount add and select a row, deleteentry removes the selected rows), then afterDoOperation.
     */
    public OperationResult doOperation(String operateKey, OperateOption option, String entryKey) {
        FormOperate operate = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin p : plugins) {
            p.beforeDoOperation(before);
            if (before.isCancel()) {
                OperationResult cancelled = new OperationResult();
                cancelled.setSuccess(false);
                return cancelled;
            }
        }
        String entity = parameter.getFormId();
        OperationResult result;
        if (DATA_OPERATIONS.contains(operateKey) || !Registry.names("operation", entity + "." + operateKey).isEmpty()) {
            result = OperationServiceHelper.executeOperate(operateKey, entity, new DynamicObject[]{model.getDataEntity()}, option);
            if (result.isSuccess()) {
                model.setDataChanged(false);
                if (parameter.getStatus() == OperationStatus.ADDNEW && !result.getSuccessPkIds().isEmpty()) {
                    parameter.setStatus(OperationStatus.EDIT);
                }
            }
        } else {
            result = new OperationResult();
            entryOperation(operateKey, entryKey);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (AbstractFormPlugin p : plugins) {
            p.afterDoOperation(after);
        }
        return result;
    }

    private void entryOperation(String operateKey, String entryKey) {
        if (!"newentry".equals(operateKey) && !"newdiscount".equals(operateKey) && !"deleteentry".equals(operateKey)) {
            return;
        }
        String entry = entryKey != null ? entryKey : firstEntry();
        if (entry == null) {
            throw new IllegalArgumentException("no entry for " + operateKey);
        }
        EntryGrid grid = getControl(entry);
        if ("deleteentry".equals(operateKey)) {
            int[] rows = grid.getSelectRows();
            Arrays.sort(rows);
            for (int i = rows.length - 1; i >= 0; i--) {
                model.deleteEntryRow(entry, rows[i]);
            }
            grid.selectRows();
        } else {
            grid.selectRows(model.createNewEntryRow(entry));
        }
    }

    private String firstEntry() {
        for (Map.Entry<String, Object> e : model.getDataEntity().values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                return e.getKey();
            }
        }
        return null;
    }

    /** What the view shows: header values, entry rows, combo items, messages, shown forms. */
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        DynamicObject data = model.getDataEntity();
        lines.add("form " + parameter.getFormId() + " status=" + parameter.getStatus() + " pk=" + data.getPkValue()
                + (model.isDataChanged() ? " changed" : ""));
        for (Map.Entry<String, Object> e : data.values().entrySet()) {
            if (!(e.getValue() instanceof DynamicObjectCollection)) {
                lines.add("  " + e.getKey() + " = " + text(e.getValue()));
            }
        }
        for (Map.Entry<String, Object> e : data.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) e.getValue();
                Control grid = controls.get(e.getKey());
                String selected = grid instanceof EntryGrid ? " selected " + Arrays.toString(((EntryGrid) grid).getSelectRows()) : "";
                lines.add("  " + e.getKey() + ": " + rows.size() + " rows" + selected);
                for (int i = 0; i < rows.size(); i++) {
                    lines.add("    " + i + " " + HostRunner.format(rows.get(i), null));
                }
            }
        }
        for (Control control : controls.values()) {
            if (control instanceof ComboEdit) {
                List<String> items = new ArrayList<>();
                for (ComboItem item : ((ComboEdit) control).getComboItems()) {
                    items.add(item.getValue() + "=" + item.getCaption());
                }
                lines.add("  combo " + control.getKey() + ": " + items);
            }
        }
        for (String message : messages) {
            lines.add("  " + message);
        }
        for (FormShowParameter shown : shownForms) {
            lines.add("  " + shownFormText(shown));
        }
        return lines;
    }

    public static String shownFormText(FormShowParameter shown) {
        StringBuilder text = new StringBuilder("shown form ").append(shown.getFormId()).append(" status=").append(shown.getStatus());
        if (shown instanceof BillShowParameter) {
            text.append(" pk=").append(((BillShowParameter) shown).getPkId());
        }
        if (!shown.getCustomParams().isEmpty()) {
            text.append(" params=").append(shown.getCustomParams());
        }
        return text.toString();
    }

    public static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) value;
            return d.getDataEntityType().getName() + "#" + d.getPkValue();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return String.valueOf(value);
    }
}
