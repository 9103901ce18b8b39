// Stand-in of the Kingdee platform (kd.bos): the editor of a date field.
package kd.bos.form.field;

public class DateEdit extends FieldEdit {
}
