// Stand-in of the Kingdee platform (kd.bos): a custom control of the extension kit; the same as the form's custom control.
package kd.bos.ext.form.control;

public class CustomControl extends kd.bos.form.control.CustomControl {
}
