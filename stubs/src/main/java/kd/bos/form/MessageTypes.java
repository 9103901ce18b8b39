// Stand-in of the Kingdee platform (kd.bos): the kind of a message.
package kd.bos.form;

public enum MessageTypes {
    Default
}
