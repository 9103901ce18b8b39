// Stand-in of the Kingdee platform (kd.bos): the editor of a multi-select base-data field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
