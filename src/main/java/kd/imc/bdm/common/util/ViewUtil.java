/*
 * Wraps platform view calls for form plugins: filling combo, label and custom controls, enabling
 * fields, opening forms and lists, and showing confirm boxes. The openDialog, openMainNewTabPage
 * and openListPage overloads each delegate to their fullest form. That form builds a
 * FormShowParameter or ListShowParameter and sets the show type. It then passes the parameter
 * through the private fill to apply caption, custom params and close callback before calling
 * showForm. Callback ids route a closed form's or a confirm box's result back to the given plugin.
 * No state is kept between calls.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.CustomControl;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

/**
 * 界面工具：打开弹窗、列表、新页签，确认框，自定义控件数据，控件的可用性
 */
public final class ViewUtil {

    private ViewUtil() {
    }

    /**
     * 设置下拉框的选项
     *
     * @param data 选项，显示名称 -> 值
     */
    public static void setDropDownViewData(AbstractFormPlugin plugin, String key, Map<String, String> data) {
        // Items follow the map's iteration order, so a LinkedHashMap keeps insertion order while a
        // HashMap gives none; data must not be null. Each key becomes the shown caption and each
        // value the stored value.
        List<ComboItem> items = new ArrayList<>(data.size());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            items.add(new ComboItem(new LocaleString(entry.getKey()), entry.getValue()));
        }
        // The generic getControl result is assigned to ComboEdit, so a key naming a different
        // control type fails with ClassCastException.
        ComboEdit comboEdit = plugin.getView().getControl(key);
        comboEdit.setComboItems(items);
    }

    /**
     * 设置标签的文本
     */
    public static void setLabelViewData(IFormView view, String key, String text) {
        Label label = view.getControl(key);
        label.setText(text);
    }

    /**
     * 把数据送给自定义控件（页面上的html组件）
     */
    public static void bindDataToHtml(AbstractFormPlugin plugin, Object data, String key) {
        CustomControl control = plugin.getView().getControl(key);
        control.setData(data);
    }

    /**
     * 锁定或解锁分录某行的字段
     */
    public static void setEntryRowEnable(IFormView view, String key, boolean enable, int row) {
        // Note the argument order the view expects: enable flag, row index, then field key.
        view.setEnable(enable, row, key);
    }

    /**
     * 锁定（或解锁）单据界面上的全部字段
     *
     * @param disable 是否锁定
     * @param entityId 单据标识，仅当界面的数据属于该单据时处理
     */
    public static void setAllViewDisable(IFormView view, boolean disable, String entityId) {
        DynamicObject bill = view.getModel().getDataEntity();
        // entityId must not be null, since equals is called on it. When the view's data belongs to
        // another entity, nothing is changed.
        if (!entityId.equals(bill.getDataEntityType().getName())) {
            return;
        }
        List<String> keys = new ArrayList<>();
        // Gathers every property name of the bill's entity type and sends them in one setEnable
        // call, with the flag inverted from disable.
        for (IDataEntityProperty property : bill.getDataEntityType().getProperties()) {
            keys.add(property.getName());
        }
        view.setEnable(!disable, keys.toArray(new String[0]));
    }

    /**
     * 以弹窗打开表单
     *
     * @param callbackId 关闭回调标识，为空时不回调
     */
    public static void openDialog(AbstractFormPlugin plugin, Map<String, Object> customParams, String formId, String callbackId) {
        // Passes a null caption, so fill leaves the form's own caption in place.
        openDialog(plugin, null, customParams, formId, callbackId);
    }

    /**
     * @param caption 弹窗标题，为空时用表单的标题
     */
    public static void openDialog(AbstractFormPlugin plugin, String caption, Map<String, Object> customParams, String formId,
            String callbackId) {
        // The title bar is shown unless the six-argument overload is used.
        openDialog(plugin, caption, customParams, formId, callbackId, true);
    }

    /**
     * @param showTitle 是否显示标题栏
     */
    public static void openDialog(AbstractFormPlugin plugin, String caption, Map<String, Object> customParams, String formId,
            String callbackId, boolean showTitle) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // Show type is set before fill, which touches only caption, params and callback.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        fill(plugin, parameter, caption, customParams, callbackId);
        parameter.setShowTitle(showTitle);
        plugin.getView().showForm(parameter);
    }

    /**
     * 在主页新页签打开表单
     *
     * @param pageId 页面标识，同一标识的页面只打开一个；为空时每次新开
     */
    public static void openMainNewTabPage(AbstractFormPlugin plugin, String pageId, Map<String, Object> customParams,
            String formId, String callbackId) {
        openMainNewTabPage(plugin, pageId, customParams, formId, callbackId, null);
    }

    public static void openMainNewTabPage(AbstractFormPlugin plugin, String pageId, Map<String, Object> customParams,
            String formId, String callbackId, String caption) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // A blank pageId leaves the page id to the platform, so each call opens a fresh tab.
        if (StringUtils.isNotBlank(pageId)) {
            parameter.setPageId(pageId);
        }
        fill(plugin, parameter, caption, customParams, callbackId);
        plugin.getView().showForm(parameter);
    }

    /**
     * 以弹窗打开列表选择数据（单选），选中的行在关闭回调中返回
     */
    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String formId, String callbackId) {
        // Defaults are a lookup list, single selection, no custom params, modal display and the
        // list's own caption.
        openListPage(plugin, filter, formId, callbackId, true, false, null, null, null);
    }

    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String formId, String callbackId,
            String caption) {
        openListPage(plugin, filter, formId, callbackId, true, false, null, null, caption);
    }

    /**
     * @param lookUp 是否为选择数据的列表（否则仅查看）
     */
    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String formId, String callbackId,
            boolean lookUp) {
        openListPage(plugin, filter, formId, callbackId, lookUp, false, null, null, null);
    }

    /**
     * @param multiSelect 是否可多选
     */
    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String formId, String callbackId,
            boolean lookUp, boolean multiSelect, Map<String, Object> customParams) {
        openListPage(plugin, filter, formId, callbackId, lookUp, multiSelect, customParams, null, null);
    }

    /**
     * @param showType 打开方式，为空时为弹窗
     */
    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String formId, String callbackId,
            boolean lookUp, boolean multiSelect, Map<String, Object> customParams, ShowType showType, String caption) {
        // Lookup lists come from ShowFormHelper.createShowListForm with the multiSelect flag.
        // View-only lists are a bare ListShowParameter with only the form id, so multiSelect has
        // no effect on them.
        ListShowParameter parameter = lookUp ? ShowFormHelper.createShowListForm(formId, multiSelect, 2, true)
                : newListParameter(formId);
        // A null filter leaves the list's filter parameter untouched.
        setFilter(parameter, filter);
        // Falls back to Modal here, whereas openListPageByMainPage falls back to MainNewTabPage.
        parameter.getOpenStyle().setShowType(showType == null ? ShowType.Modal : showType);
        fill(plugin, parameter, caption, customParams, callbackId);
        plugin.getView().showForm(parameter);
    }

    /**
     * 在主页新页签打开列表
     *
     * @param showType 打开方式，为空时为主页新页签
     */
    public static void openListPageByMainPage(AbstractFormPlugin plugin, QFilter filter, String formId, String callbackId,
            ShowType showType) {
        openListPageByMainPage(plugin, filter, null, formId, callbackId, showType);
    }

    public static void openListPageByMainPage(AbstractFormPlugin plugin, QFilter filter, Map<String, Object> customParams,
            String formId, String callbackId, ShowType showType) {
        ListShowParameter parameter = newListParameter(formId);
        setFilter(parameter, filter);
        parameter.getOpenStyle().setShowType(showType == null ? ShowType.MainNewTabPage : showType);
        // The caption is always null on this path, so the list keeps its own caption.
        fill(plugin, parameter, null, customParams, callbackId);
        plugin.getView().showForm(parameter);
    }

    /**
     * 联查：在主页新页签打开列表，只显示指定的数据
     */
    public static void openTrackListPage(AbstractFormPlugin plugin, String formId, Collection<?> ids) {
        ListShowParameter parameter = newListParameter(formId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // ids must not be null. The list shows only these primary keys, and no filter, params or
        // close callback are set.
        parameter.getLinkQueryPkIdCollection().addAll(ids);
        plugin.getView().showForm(parameter);
    }

    private static ListShowParameter newListParameter(String formId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        return parameter;
    }

    private static void setFilter(ListShowParameter parameter, QFilter filter) {
        if (filter != null) {
            parameter.getListFilterParameter().setFilter(filter);
        }
    }

    private static void fill(AbstractFormPlugin plugin, FormShowParameter parameter, String caption,
            Map<String, Object> customParams, String callbackId) {
        // Blank caption and blank callbackId count as absent, and null customParams skips the
        // call.
        if (StringUtils.isNotBlank(caption)) {
            parameter.setCaption(caption);
        }
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        if (StringUtils.isNotBlank(callbackId)) {
            // Binds the close event to this plugin, tagged with callbackId, so the plugin can tell
            // which opened form closed.
            parameter.setCloseCallBack(new CloseCallBack(plugin, callbackId));
        }
    }

    /**
     * 是/否确认框，结果在确认回调中返回
     */
    public static void openNormalConfirm(AbstractFormPlugin plugin, String message, String callbackId) {
        // No detail text is given, and the buttons keep the default Yes/No captions.
        plugin.getView().showConfirm(message, "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener(callbackId, plugin));
    }

    /**
     * 自定义按钮名称的确认框：“是”按钮为确认（如“确认”“不补充”），“否”按钮为取消
     */
    public static void openConfirm(String callbackId, String message, AbstractFormPlugin plugin, String noButton,
            String yesButton) {
        // Argument order differs from openNormalConfirm: callbackId comes first, and the no
        // caption precedes the yes caption.
        openConfirm(callbackId, message, plugin, noButton, yesButton, "");
    }

    /**
     * @param detail 详细内容
     */
    public static void openConfirm(String callbackId, String message, AbstractFormPlugin plugin, String noButton,
            String yesButton, String detail) {
        // Button captions are keyed by MessageBoxResult integer values, which lets the platform
        // map each custom caption to its Yes or No result.
        Map<Integer, String> buttons = new HashMap<>(2);
        buttons.put(MessageBoxResult.No.getValue(), noButton);
        buttons.put(MessageBoxResult.Yes.getValue(), yesButton);
        plugin.getView().showConfirm(message, detail, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener(callbackId, plugin), buttons);
    }

    /**
     * 只有一个确认按钮的提示框，确认后回调
     */
    public static void openConfirmOK(String callbackId, String message, AbstractFormPlugin plugin, String okButton) {
        Map<Integer, String> buttons = new HashMap<>(1);
        // Only the Yes key gets a caption, matching the single OK button, and the callback fires
        // with callbackId once it is pressed.
        buttons.put(MessageBoxResult.Yes.getValue(), okButton);
        plugin.getView().showConfirm(message, "", MessageBoxOptions.OK, ConfirmTypes.Default,
                new ConfirmCallBackListener(callbackId, plugin), buttons);
    }
}
