// Stand-in of the Kingdee platform (kd.bos): a text shown to the user (one language here).
package kd.bos.dataentity.entity;

public class LocaleString {

    private final String value;

    public LocaleString() {
        this("");
    }

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
