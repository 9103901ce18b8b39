/*
 * Detects an IE-engine browser by looking for the MSIE or Trident markers in the user.agent system
 * property.
 */
package kd.imc.bdm.common.helper;

/**
 * 客户端浏览器
 */
public final class BrowserHelper {

    private BrowserHelper() {
    }

    /**
     * 当前请求是否来自IE内核浏览器：客户端未传浏览器标识(user.agent)时视为非IE
     */
    public static boolean isIE() {
        String agent = System.getProperty("user.agent", "");
        return agent.contains("MSIE") || agent.contains("Trident");
    }
}
