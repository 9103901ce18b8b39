// Stand-in of the Kingdee platform (kd.bos): hears that rows were chosen in a base-data field's selection list.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {

    void afterF7Select(AfterF7SelectEvent evt);
}
