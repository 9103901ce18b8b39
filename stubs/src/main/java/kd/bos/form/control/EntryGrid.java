// Stand-in of the Kingdee platform (kd.bos): the grid of an entry; keeps the selected rows.
package kd.bos.form.control;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int... rows) {
        selectRows = rows.clone();
    }
}
