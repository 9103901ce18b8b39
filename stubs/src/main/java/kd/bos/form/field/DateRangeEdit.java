// Stand-in of the Kingdee platform (kd.bos): the editor of a date range: two date fields, <key>_startdate and <key>_enddate.
package kd.bos.form.field;

public class DateRangeEdit extends FieldEdit {

    public String getStartDateFieldKey() {
        return getKey() + "_startdate";
    }

    public String getEndDateFieldKey() {
        return getKey() + "_enddate";
    }
}
