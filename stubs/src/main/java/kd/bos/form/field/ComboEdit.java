// Stand-in of the Kingdee platform (kd.bos): a drop-down field; keeps its items.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;


public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : comboItems;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
