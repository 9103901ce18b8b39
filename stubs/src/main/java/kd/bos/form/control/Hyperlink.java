// Stand-in of the Kingdee platform (kd.bos): a hyperlink; keeps its url.
package kd.bos.form.control;

public class Hyperlink extends Control {

    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String state() {
        return url == null ? null : "url=" + url;
    }
}
