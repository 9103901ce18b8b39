// Stand-in of the Kingdee platform (kd.bos): how a form opens: its show type and target container.
package kd.bos.form;

public class OpenStyle {

    private ShowType showType;
    private String targetKey;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }
}
