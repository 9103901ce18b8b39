// Stand-in of the Kingdee platform (kd.bos): the one view implementation; runs a form's plug-ins and records what they do.
package kd.bos.mvc.form;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.CustomControl;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.filter.FilterContainer;
import kd.bos.host.DataStore;
import kd.bos.host.HostRunner;
import kd.bos.host.Registry;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {

    /** Operations that send the form's data row to OperationServiceHelper even with no plug-in registered. */
    private static final List<String> DATA_OPERATIONS = Arrays.asList("save", "submit", "audit", "delete", "disable");
    private static final AtomicInteger PAGES = new AtomicInteger();

    private final FormShowParameter parameter;
    private final FormDataModel model;
    private final String pageId = "page" + PAGES.incrementAndGet();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<AbstractFormPlugin, List<String>> itemClickKeys = new LinkedHashMap<>();
    private final Map<AbstractFormPlugin, List<String>> clickKeys = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    /** Shown forms the runner has opened. */
    private final List<FormShowParameter> opened = new ArrayList<>();
    private final Map<String, ConfirmCallBackListener> confirms = new LinkedHashMap<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private final Map<String, String> pageCache = new LinkedHashMap<>();
    /** Visibility and enabled state by control key (key#row for one entry row). */
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private FormView parent;
    private Object returnData;
    private boolean returned;
    private boolean closed;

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

    /** The open life cycle; afterCreateNewData only for a new row (its values fire no propertyChanged); then the filter panels are set up and the list grids query their rows. */
    public void open(boolean isNew) {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.initialize();
        }
        for (AbstractFormPlugin p : plugins) {
            p.registerListener(e);
        }
        if (isNew) {
            createNewData(e);
        }
        bindData(e);
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof FilterContainer) {
                for (FilterContainerInitListener l : new ArrayList<>(((FilterContainer) control).getInitListeners())) {
                    l.filterContainerInit(new FilterContainerInitEvent(control, new ArrayList<>()));
                }
            }
            if (control instanceof BillList) {
                ((BillList) control).refreshData();
            }
        }
    }

    private void createNewData(EventObject e) {
        model.creating = true;
        try {
            for (AbstractFormPlugin p : plugins) {
                p.afterCreateNewData(e);
            }
        } finally {
            model.creating = false;
        }
    }

    private void bindData(EventObject e) {
        for (AbstractFormPlugin p : plugins) {
            p.beforeBindData(e);
        }
        for (AbstractFormPlugin p : plugins) {
            p.afterBindData(e);
        }
    }

    /** The view that showed this one (when it was opened from a form it showed). */
    public void setParent(FormView parent) {
        this.parent = parent;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    public FormView getParent() {
        return parent;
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
    public String getPageId() {
        return parameter.getPageId() != null ? parameter.getPageId() : pageId;
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    /**
     * The control class: registry kind "control", key "formId.controlKey", value "class" or "class entity" (a list grid
     * and the entity it lists); else a grid for an entry (a sub-entry grid for a key holding "subentry"), a list grid for "billlistap", a button for a key a plug-in
     * listens for clicks on, a base-data editor for a field holding a reference; else a plain control.
     */
    protected Control createControl(String key) {
        List<String> names = Registry.names("control", parameter.getFormId() + "." + key);
        Control control;
        String entity = null;
        Object value = model.getDataEntity().get(key);
        if (!names.isEmpty()) {
            String[] words = names.get(0).trim().split("\\s+");
            control = (Control) Registry.newInstance(words[0]);
            entity = words.length > 1 ? words[1] : null;
        } else if (key.contains("subentry")) {
            control = new SubEntryGrid();
        } else if (value instanceof DynamicObjectCollection) {
            control = new EntryGrid();
        } else if ("billlistap".equals(key)) {
            control = new BillList();
        } else if (clickKeys.values().stream().anyMatch(keys -> keys.contains(key))) {
            control = new Button();
        } else if (value instanceof DynamicObject) {
            control = new BasedataEdit();
        } else {
            control = new Control();
        }
        control.setKey(key);
        control.setView(this);
        if (control instanceof BillList && entity != null) {
            ((BillList) control).setEntity(entity);
        }
        return control;
    }

    public void addItemClickListeners(AbstractFormPlugin plugin, String... keys) {
        itemClickKeys.computeIfAbsent(plugin, k -> new ArrayList<>()).addAll(Arrays.asList(keys));
    }

    public void addClickListeners(AbstractFormPlugin plugin, String... keys) {
        clickKeys.computeIfAbsent(plugin, k -> new ArrayList<>()).addAll(Arrays.asList(keys));
    }

    /** A click on a toolbar item: beforeItemClick (a cancel stops it), then itemClick, on each plug-in listening to a toolbar. */
    public void itemClick(String itemKey) {
        List<AbstractFormPlugin> listeners = new ArrayList<>();
        List<Control> toolbars = new ArrayList<>();
        for (Map.Entry<AbstractFormPlugin, Control> e : itemClickListeners().entrySet()) {
            listeners.add(e.getKey());
            toolbars.add(e.getValue());
        }
        for (int i = 0; i < listeners.size(); i++) {
            BeforeItemClickEvent before = new BeforeItemClickEvent(toolbars.get(i), itemKey, itemKey);
            listeners.get(i).beforeItemClick(before);
            if (before.isCancel()) {
                messages.add("item " + itemKey + " cancelled");
                return;
            }
        }
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).itemClick(new ItemClickEvent(toolbars.get(i), itemKey));
        }
    }

    /** The plug-ins hearing toolbar item clicks, each with the toolbar it listens to. */
    protected Map<AbstractFormPlugin, Control> itemClickListeners() {
        Map<AbstractFormPlugin, Control> listeners = new LinkedHashMap<>();
        for (Map.Entry<AbstractFormPlugin, List<String>> e : itemClickKeys.entrySet()) {
            if (!e.getValue().isEmpty()) {
                listeners.put(e.getKey(), getControl(e.getValue().get(0)));
            }
        }
        return listeners;
    }

    /** A click on a control: beforeClick (a cancel stops it), then click, on the plug-ins listening to it and the control's own listeners. */
    public void click(String key) {
        Control control = getControl(key);
        List<ClickListener> listeners = new ArrayList<>();
        for (Map.Entry<AbstractFormPlugin, List<String>> e : clickKeys.entrySet()) {
            if (e.getValue().contains(key)) {
                listeners.add(e.getKey());
            }
        }
        for (ClickListener l : control.getClickListeners()) {
            if (!listeners.contains(l)) {
                listeners.add(l);
            }
        }
        if (listeners.isEmpty()) {
            throw new IllegalArgumentException("nothing listens for clicks on " + key);
        }
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (ClickListener l : listeners) {
            l.beforeClick(before);
            if (before.isCancel()) {
                messages.add("click " + key + " cancelled");
                return;
            }
        }
        for (ClickListener l : listeners) {
            l.click(new EventObject(control));
        }
    }

    /**
     * The selection list of a base-data field: beforeF7Select on its listeners (a cancel stops it); the rows of the
     * entity passing the filters they set; the chosen ones (all must be among them) become the field's value, then
     * afterF7Select. Returns the ids that could be chosen.
     */
    public List<Object> f7(String field, String entity, List<Long> ids) {
        Control control = getControl(field);
        List<BeforeF7SelectListener> before = control instanceof BasedataEdit ? ((BasedataEdit) control).getBeforeF7SelectListeners() : new ArrayList<>();
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(control, new DynamicProperty(field, DynamicObject.class));
        for (BeforeF7SelectListener l : new ArrayList<>(before)) {
            l.beforeF7Select(event);
            if (event.isCancel()) {
                return null;
            }
        }
        List<QFilter> filters = event.getCustomQFilters() == null ? new ArrayList<>() : event.getCustomQFilters();
        List<Object> selectable = new ArrayList<>();
        for (DynamicObject row : DataStore.select(entity, filters.toArray(new QFilter[0]))) {
            selectable.add(row.getPkValue());
        }
        if (ids.isEmpty()) {
            return selectable;
        }
        List<DynamicObject> chosen = new ArrayList<>();
        for (Long id : ids) {
            if (selectable.stream().noneMatch(pk -> DataStore.toLong(pk) == id)) {
                throw new IllegalArgumentException(entity + " row " + id + " is not in the selection list of " + field);
            }
            chosen.add(DataStore.find(entity, id));
        }
        if (control instanceof MulBasedataEdit) {
            model.setValue(field, ids.toArray());
        } else if (chosen.size() == 1) {
            model.setValue(field, chosen.get(0));
        } else {
            DynamicObjectCollection values = new DynamicObjectCollection();
            values.addAll(chosen);
            model.setValue(field, values);
        }
        if (control instanceof BasedataEdit) {
            for (AfterF7SelectListener l : new ArrayList<>(((BasedataEdit) control).getAfterF7SelectListeners())) {
                l.afterF7Select(new AfterF7SelectEvent(control));
            }
        }
        return selectable;
    }

    /** Files uploaded through a control (an attachment panel keeps them): upload, then afterUpload, on its upload listeners. */
    public void upload(String key, String callbackKey, String url, String name) {
        Control control = getControl(key);
        List<UploadListener> listeners = new ArrayList<>(control.getUploadListeners());
        if (control instanceof AttachmentPanel) {
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("name", name);
            file.put("url", url);
            ((AttachmentPanel) control).getAttachmentData().add(file);
        } else if (listeners.isEmpty()) {
            throw new IllegalArgumentException("nothing listens for uploads on " + key);
        }
        UploadEvent event = new UploadEvent(control, callbackKey, new Object[]{url}, new Object[]{name});
        for (UploadListener l : listeners) {
            l.upload(event);
        }
        for (UploadListener l : listeners) {
            l.afterUpload(event);
        }
    }

    /** An event of a custom control: customEvent on each plug-in. */
    public void customEvent(String key, String eventName, String eventArgs) {
        Control control = getControl(key);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.customEvent(new CustomEventArgs(control, key, eventName, eventArgs));
        }
    }

    /** A click on a row of a grid: the row becomes the selected and current one, then the grid's row-click listeners. */
    public void rowClick(String key, int[] rows) {
        Control control = getControl(key);
        if (control instanceof BillList) {
            ((BillList) control).rowClick(rows);
            return;
        }
        EntryGrid grid = (EntryGrid) control;
        grid.selectRows(rows);
        int row = rows.length == 0 ? -1 : rows[rows.length - 1];
        if (row >= 0) {
            model.setEntryCurrentRow(key, row);
        }
        for (RowClickEventListener l : new ArrayList<>(grid.getRowClickListeners())) {
            l.entryRowClick(new RowClickEvent(grid, row));
        }
    }

    /** A click on a hyperlink cell of the entry grid holding the field (else of a list grid): hyperLinkClick on the grid's listeners. Returns false when none listens. */
    public boolean hyperLinkClick(String field, int row) {
        EntryGrid target = null;
        for (Control control : controls.values()) {
            if (control instanceof EntryGrid && !((EntryGrid) control).getHyperClickListeners().isEmpty()) {
                DynamicObjectCollection rows = model.getEntryEntity(control.getKey());
                if (target == null || !rows.isEmpty() && rows.get(0).containsProperty(field)) {
                    target = (EntryGrid) control;
                }
            }
        }
        if (target == null) {
            return listHyperLinkClick(field, row);
        }
        DynamicObjectCollection rows = model.getEntryEntity(target.getKey());
        HyperLinkClickEvent event = new HyperLinkClickEvent(target, field, row, row < rows.size() ? rows.get(row) : null);
        for (HyperLinkClickListener l : new ArrayList<>(target.getHyperClickListeners())) {
            l.hyperLinkClick(event);
        }
        return true;
    }

    /** A click on a hyperlink cell of the n-th row of a list grid on the form: the row becomes the selected one, then the grid's listeners. */
    private boolean listHyperLinkClick(String field, int row) {
        for (Control control : controls.values()) {
            if (control instanceof BillList && !((BillList) control).getHyperClickListeners().isEmpty()) {
                BillList list = (BillList) control;
                list.rowClick(new int[]{row});
                HyperLinkClickEvent event = new HyperLinkClickEvent(list, field, row, list.getRows().get(row));
                for (HyperLinkClickListener l : new ArrayList<>(list.getHyperClickListeners())) {
                    l.hyperLinkClick(event);
                }
                return true;
            }
        }
        return false;
    }

    void firePropertyChanged(PropertyChangedArgs args) {
        for (AbstractFormPlugin p : plugins) {
            p.propertyChanged(args);
        }
    }

    void fireAfterAddRow(AfterAddRowEventArgs args) {
        for (AbstractFormPlugin p : plugins) {
            p.afterAddRow(args);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, Boolean.TRUE.equals(visible));
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, Boolean.TRUE.equals(enable));
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, Boolean.TRUE.equals(enable));
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    /**
     * Notifications and messages are only recorded as text here, for describe, while the platform
     * shows them in the user's client.
     */
    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, int millis) {
        // The display time is ignored in this stub, while the platform keeps the tip on screen for
        // that many milliseconds.
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    @Override
    public void showSuccessNotification(String message, int millis) {
        // The display time is ignored here, unlike the platform, which shows the success tip for
        // that many milliseconds.
        showSuccessNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("error tip: " + message);
    }

    @Override
    public void showMessage(String message) {
        messages.add("message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        // The message type is ignored in this stub, while the platform uses it to choose how the
        // message box looks.
        messages.add("message: " + message + (detail == null || detail.isEmpty() ? "" : " (" + detail + ")"));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, null, options, ConfirmTypes.Default, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, type, listener, null);
    }

    /** Recorded with its callback id; the runner's confirm command answers it. */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames) {
        // The confirm type and the button names are ignored here, while the platform uses them for
        // the message box and the captions of its buttons.
        String text = "confirm " + options + ": " + message + (detail == null || detail.isEmpty() ? "" : " (" + detail + ")");
        if (listener != null) {
            confirms.put(listener.getCallBackId(), listener);
            text += " [" + listener.getCallBackId() + "]";
        }
        messages.add(text);
    }

    /** The answer to the confirmation shown with this callback id: confirmCallBack on its plug-in, or on all of the form's. */
    public void confirm(String callBackId, MessageBoxResult result) {
        ConfirmCallBackListener listener = confirms.remove(callBackId);
        if (listener == null) {
            throw new IllegalArgumentException("no confirmation waits with callback id " + callBackId);
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, callBackId, result);
        if (listener.getPlugin() != null) {
            listener.getPlugin().confirmCallBack(event);
        } else {
            for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
                p.confirmCallBack(event);
            }
        }
    }

    @Override
    public void showLoading(LocaleString text) {
        // nothing to draw
    }

    @Override
    public void hideLoading() {
        // nothing to draw
    }

    @Override
    public void showForm(FormShowParameter shown) {
        // The form is only recorded here, for takeShownForm and closedCallBack, while the platform
        // opens it in the client.
        shownForms.add(shown);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The last form shown with this form id that has not been opened yet, or null. */
    public FormShowParameter takeShownForm(String formId) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            FormShowParameter shown = shownForms.get(i);
            if (formId.equals(shown.getFormId()) && !opened.contains(shown)) {
                opened.add(shown);
                return shown;
            }
        }
        return null;
    }

    /** A form shown with this callback action id closed with this data: closedCallBack on the plug-in it names. */
    public void closedCallBack(String actionId, Object data) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            CloseCallBack callBack = shownForms.get(i).getCloseCallBack();
            if (callBack != null && actionId.equals(callBack.getActionId())) {
                fireClosedCallBack(callBack, data);
                return;
            }
        }
        throw new IllegalArgumentException("no form was shown with callback " + actionId);
    }

    void fireClosedCallBack(CloseCallBack callBack, Object data) {
        IFormPlugin plugin = callBack.getPlugin();
        if (plugin != null) {
            plugin.closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), data));
        }
    }

    @Override
    public void openUrl(String url) {
        // The address is only recorded here, with a row count for a workbook in the temporary file
        // cache, while the platform opens it in the user's browser.
        messages.add("open url: " + url + workbookRows(url));
    }

    /** A workbook the client downloads from the temporary file cache: the row count of its first sheet. */
    private static String workbookRows(String url) {
        if (!url.startsWith("/tempfile/") || !url.endsWith(".xlsx")) {
            return "";
        }
        try (Workbook workbook = WorkbookFactory.create(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            return " (" + workbook.getSheetAt(0).getPhysicalNumberOfRows() + " rows)";
        } catch (IOException e) {
            return " (not a workbook)";
        }
    }

    @Override
    public void addClientCallBack(String name) {
        clientCallBacks.add(name);
    }

    @Override
    public void addClientCallBack(String name, int millis) {
        // The delay is ignored in this stub, while the platform makes the call back only after
        // that many milliseconds.
        clientCallBacks.add(name);
    }

    /**
     * What the client does by itself after a command: calls back what plug-ins asked for (clientCallBack on each
     * plug-in, until none is asked for), sends the custom controls' cross-origin requests and hands each answer back
     * as their custom event crossHttp (until none is pending), then polls each running progress bar once (onProgress on its listeners).
     */
    public void runClientCallBacks() {
        for (int guard = 0; !clientCallBacks.isEmpty() && guard < 100; guard++) {
            String name = clientCallBacks.remove(0);
            for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
                p.clientCallBack(new ClientCallBackEvent(this, name));
            }
        }
        for (int guard = 0; guard < 100 && !closed; guard++) {
            String answer = null;
            for (Control control : new ArrayList<>(controls.values())) {
                answer = control instanceof CustomControl ? ((CustomControl) control).sendCrossHttp() : null;
                if (answer != null) {
                    customEvent(control.getKey(), "crossHttp", answer);
                    break;
                }
            }
            if (answer == null) {
                break;
            }
        }
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof ProgressBar && ((ProgressBar) control).isStarted() && !closed) {
                ProgressBar bar = (ProgressBar) control;
                for (ProgresssListener l : new ArrayList<>(bar.getProgressListeners())) {
                    ProgressEvent event = new ProgressEvent(bar, bar.getPercent());
                    l.onProgress(event);
                    bar.setPercent(event.getProgress());
                }
            }
        }
    }

    /** The data goes back to the parent as the client carries it: a map (such as the custom parameters) as a JSON object. */
    @Override
    @SuppressWarnings("unchecked")
    public void returnDataToParent(Object data) {
        returnData = data instanceof Map && !(data instanceof JSONObject) ? new JSONObject((Map<String, Object>) data) : data;
        returned = true;
    }

    public Object getReturnData() {
        return returnData;
    }

    /** Closes the form: pageRelease on its plug-ins; a form opened from one that showed it hands its returned data to the close callback. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.pageRelease(e);
        }
        if (parent != null && parameter.getCloseCallBack() != null) {
            parent.fireClosedCallBack(parameter.getCloseCallBack(), returnData);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void updateView() {
        // the model is the view here: nothing to push to a client
    }

    @Override
    public void updateView(String key) {
        // the model is the view here: nothing to push to a client
    }

    @Override
    public void updateView(String key, int row) {
        // the model is the view here: nothing to push to a client
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** An operation a plug-in invokes; its refusal is shown with the operation's messages. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        OperationResult result = doOperation(operateKey, option, null);
        if (!result.isSuccess() && result.isShowMessage() && !result.getMessage().isEmpty()) {
            messages.add("operation " + operateKey + " not done: " + result.getMessage().replace('\n', ' '));
        }
        return result;
    }

    /**
     * beforeDoOperation (a cancel stops it), then the data operation on the form's row, or the model's own entry
     * operation (newentry/newdiscount add and select a row, deleteentry removes the selected rows), then afterDoOperation.
     */
    public OperationResult doOperation(String operateKey, OperateOption option, String entryKey) {
        FormOperate operate = new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin p : plugins) {
            p.beforeDoOperation(before);
            if (before.isCancel()) {
                OperationResult cancelled = new OperationResult();
                cancelled.setSuccess(false);
                return cancelled;
            }
        }
        OperationResult result = execute(operateKey, operate.getOption(), entryKey);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (AbstractFormPlugin p : plugins) {
            p.afterDoOperation(after);
        }
        return result;
    }

    /** The operation itself, between beforeDoOperation and afterDoOperation. */
    protected OperationResult execute(String operateKey, OperateOption option, String entryKey) {
        String entity = parameter.getFormId();
        OperationResult result;
        if (isDataOperation(operateKey)) {
            result = OperationServiceHelper.executeOperate(operateKey, entity, new DynamicObject[]{model.getDataEntity()}, option);
            if (result.isSuccess()) {
                model.setDataChanged(false);
                if (parameter.getStatus() == OperationStatus.ADDNEW && !result.getSuccessPkIds().isEmpty()) {
                    parameter.setStatus(OperationStatus.EDIT);
                }
            }
        } else {
            // Any other operation key succeeds here with an empty result and, beyond refresh, copy
            // and the entry operations, does nothing, while the platform runs the operation as the
            // form's metadata defines it.
            result = new OperationResult();
            if ("refresh".equals(operateKey)) {
                refresh(entity);
            }
            if ("copy".equals(operateKey)) {
                copy();
            }
            entryOperation(operateKey, entryKey);
        }
        return result;
    }

    /** refresh: the model takes the stored row back (a saved bill); a page not stored (pk 0) creates its data anew and binds it. */
    private void refresh(String entity) {
        DynamicObject data = model.getDataEntity();
        DynamicObject stored = DataStore.find(entity, data.getPkValue());
        if (stored != null) {
            data.values().clear();
            for (Map.Entry<String, Object> e : stored.values().entrySet()) {
                data.set(e.getKey(), e.getValue());
            }
            model.setDataChanged(false);
        } else if (DataStore.toLong(data.getPkValue()) == 0L) {
            data.values().clear();
            JSONObject defaults = Registry.section("defaults").getJSONObject(entity);
            if (defaults != null) {
                defaults.forEach(data::set);
            }
            createNewData(new EventObject(this));
            bindData(new EventObject(this));
            model.setDataChanged(false);
        }
    }

    /** copy: the form's bill becomes a new one with its values (no ids, created now), then afterCopyData and the data binding. */
    private void copy() {
        DynamicObject data = model.getDataEntity();
        clearIds(data);
        data.set("createtime", new Date());
        parameter.setStatus(OperationStatus.ADDNEW);
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.afterCopyData(e);
        }
        bindData(e);
    }

    private static void clearIds(DynamicObject row) {
        row.values().remove("id");
        for (Object value : row.values().values()) {
            if (value instanceof DynamicObjectCollection && !(value instanceof MulBasedataDynamicObjectCollection)) {
                ((DynamicObjectCollection) value).forEach(FormView::clearIds);
            }
        }
    }

    protected boolean isDataOperation(String operateKey) {
        return DATA_OPERATIONS.contains(operateKey) || !Registry.names("operation", parameter.getFormId() + "." + operateKey).isEmpty();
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

    public List<String> getMessages() {
        return messages;
    }

    /**
     * What the view shows: header values, entry rows, combo items, controls' own state, hidden and disabled keys,
     * page cache, messages, shown forms, returned data and whether it is closed.
     */
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        DynamicObject data = model.getDataEntity();
        lines.add("form " + parameter.getFormId() + " status=" + parameter.getStatus() + " pk=" + data.getPkValue()
                + (model.isDataChanged() ? " changed" : "") + (closed ? " closed" : ""));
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
            String state = control.state();
            if (state != null) {
                lines.add("  " + control.getKey() + ": " + state);
            }
        }
        addKeys(lines, "hidden", visible);
        addKeys(lines, "disabled", enabled);
        if (!pageCache.isEmpty()) {
            lines.add("  page cache: " + pageCache);
        }
        for (String message : messages) {
            lines.add("  " + message);
        }
        for (FormShowParameter shown : shownForms) {
            lines.add("  " + shownFormText(shown));
        }
        if (returned) {
            lines.add("  returned: " + returnedText(returnData));
        }
        return lines;
    }

    private static void addKeys(List<String> lines, String title, Map<String, Boolean> state) {
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, Boolean> e : state.entrySet()) {
            if (!e.getValue()) {
                keys.add(e.getKey());
            }
        }
        if (!keys.isEmpty()) {
            lines.add("  " + title + ": " + String.join(", ", keys));
        }
    }

    public static String shownFormText(FormShowParameter shown) {
        StringBuilder text = new StringBuilder("shown form ").append(shown.getFormId()).append(" status=").append(shown.getStatus());
        if (shown instanceof BillShowParameter) {
            text.append(" pk=").append(((BillShowParameter) shown).getPkId());
        }
        if (!shown.getCustomParams().isEmpty()) {
            Map<String, Object> params = new LinkedHashMap<>(shown.getCustomParams());
            params.replaceAll((k, v) -> v instanceof Object[] ? Arrays.asList((Object[]) v) : v);
            text.append(" params=").append(params);
        }
        if (shown.getCloseCallBack() != null) {
            text.append(" callback=").append(shown.getCloseCallBack().getActionId());
        }
        return text.toString();
    }

    /** Returned data as text: rows and references as entity#id, arrays, collections and maps element by element. */
    public static String returnedText(Object value) {
        if (value instanceof com.alibaba.fastjson.JSON) {
            return value.toString();
        }
        if (value instanceof DynamicObject) {
            return text(value);
        }
        if (value instanceof Object[]) {
            return returnedText(Arrays.asList((Object[]) value));
        }
        if (value instanceof Map) {
            List<String> entries = new ArrayList<>();
            ((Map<?, ?>) value).forEach((k, v) -> entries.add(k + "=" + returnedText(v)));
            return "{" + String.join(", ", entries) + "}";
        }
        if (value instanceof ListSelectedRowCollection) {
            return "rows " + Arrays.toString(((ListSelectedRowCollection) value).getPrimaryKeyValues());
        }
        if (value instanceof Iterable && !(value instanceof Map)) {
            List<String> items = new ArrayList<>();
            for (Object item : (Iterable<?>) value) {
                items.add(returnedText(item));
            }
            return items.toString();
        }
        if (value != null && !(value instanceof Map) && value.getClass().getClassLoader() != null) {
            // a bean of the project (a DTO): its class and properties
            return value.getClass().getSimpleName() + JSON.toJSONString(value);
        }
        return value == null ? "null" : String.valueOf(value);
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
