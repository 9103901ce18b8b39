// Stand-in of the Kingdee platform (kd.bos): the editor of a multi-choice drop-down field.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
