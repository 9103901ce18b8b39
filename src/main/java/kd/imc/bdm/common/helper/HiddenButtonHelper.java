package kd.imc.bdm.common.helper;

import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 页面嵌在容器中（如应用首页的页签）打开时没有可关闭的窗口，隐藏其关闭/退出按钮
 */
public final class HiddenButtonHelper {

    private HiddenButtonHelper() {
    }

    public static void hideClose(AbstractFormPlugin plugin, String... keys) {
        OpenStyle openStyle = plugin.getView().getFormShowParameter().getOpenStyle();
        // A null open style counts as not shown in a container, so the controls stay visible; the
        // controls are hidden only for the InContainer show type.
        if (openStyle != null && ShowType.InContainer == openStyle.getShowType()) {
            plugin.getView().setVisible(Boolean.FALSE, keys);
        }
    }
}
