// Stand-in of the Kingdee platform (kd.bos): hears row selections in an entry grid.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
}
