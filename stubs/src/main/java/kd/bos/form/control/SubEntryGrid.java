// Stand-in of the Kingdee platform (kd.bos): the grid of a sub-entry (an entry inside an entry row).
package kd.bos.form.control;

public class SubEntryGrid extends EntryGrid {
}
