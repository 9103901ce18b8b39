// Stand-in of the Kingdee platform (kd.bos): hears the search of a filter panel.
package kd.bos.form.control.events;

public interface AfterSearchClickListener {

    void click(SearchClickEvent evt);
}
