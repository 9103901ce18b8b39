// Stand-in of the Kingdee platform (kd.bos): hears the set-up of a filter panel.
package kd.bos.form.control.events;

public interface FilterContainerInitListener {

    void filterContainerInit(FilterContainerInitEvent evt);
}
