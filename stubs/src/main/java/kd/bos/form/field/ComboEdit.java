// Stand-in of the Kingdee platform (kd.bos): a drop-down field; keeps its items.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {

    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : comboItems;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
