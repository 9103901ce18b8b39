package kd.imc.bdm.common.helper;

/**
 * 客户端浏览器
 */
public final class BrowserHelper {

    private BrowserHelper() {
    }

    /**
     * 当前请求是否来自IE内核的浏览器：宿主的客户端不是浏览器，不是IE
     */
    public static boolean isIE() {
        return false;
    }
}
