// Stand-in of the Kingdee platform (kd.bos): the look of a confirmation.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Fail
}
