// Stand-in of the Kingdee platform (kd.bos): hears clicks on hyperlink cells of a grid.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent e);
}
