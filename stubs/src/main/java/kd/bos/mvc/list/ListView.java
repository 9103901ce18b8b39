// Stand-in of the Kingdee platform (kd.bos): the view of a list: its grid "billlistap" with the selected rows.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView {

    public static final String BILL_LIST = "billlistap";

    public ListView(FormShowParameter parameter) {
        super(parameter, new DynamicObject(parameter.getFormId()));
    }

    @Override
    protected Control createControl(String key) {
        if (BILL_LIST.equals(key)) {
            BillList list = new BillList();
            list.setKey(key);
            return list;
        }
        return super.createControl(key);
    }

    public BillList getBillList() {
        return getControl(BILL_LIST);
    }

    /** A click on a hyperlink field of the current row: billListHyperLinkClick on the list plug-ins. */
    public void hyperLinkClick(String fieldName) {
        HyperLinkClickArgs args = new HyperLinkClickArgs(fieldName);
        for (AbstractFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        }
    }

    @Override
    public List<String> describe() {
        List<String> lines = super.describe();
        BillList list = getBillList();
        StringBuilder selected = new StringBuilder("  selected:");
        for (ListSelectedRow row : list.getSelectedRows()) {
            selected.append(' ').append(row.getPrimaryKeyValue());
            if (row == list.getCurrentSelectedRowInfo()) {
                selected.append('*');
            }
        }
        lines.set(0, "list " + getFormShowParameter().getFormId());
        lines.add(1, selected.toString());
        return lines;
    }
}
