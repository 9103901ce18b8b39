// Stand-in of the Kingdee platform (kd.bos): hears that a base-data field's selection list is about to open.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
