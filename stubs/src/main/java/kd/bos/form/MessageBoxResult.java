// Stand-in of the Kingdee platform (kd.bos): the button a user pressed in a message box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes(1), No(2), Cancel(3);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    /** The button's number, as button captions are keyed. */
    public int getValue() {
        return value;
    }
}
