// Stand-in of the Kingdee platform (kd.bos): hears searches in a search box.
package kd.bos.form.control.events;

public interface SearchEnterListener {

    void search(SearchEnterEvent evt);
}
