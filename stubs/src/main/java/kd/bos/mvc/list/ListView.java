// Stand-in of the Kingdee platform (kd.bos): the view of a list: its grid "billlistap" with the rows it queried and the selected ones.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.DataStore;
import kd.bos.host.Registry;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {

    public static final String BILL_LIST = "billlistap";

    public ListView(FormShowParameter parameter) {
        super(parameter, new DynamicObject(parameter.getFormId()));
    }

    @Override
    protected Control createControl(String key) {
        if (BILL_LIST.equals(key)) {
            BillList list = new BillList();
            list.setKey(key);
            list.setView(this);
            list.setEntity(entity());
            return list;
        }
        return super.createControl(key);
    }

    /** The entity the list shows: Registry kind "entity" maps a list form to its bill's entity, else the form id. */
    private String entity() {
        List<String> names = Registry.names("entity", getFormShowParameter().getFormId());
        return names.isEmpty() ? getFormShowParameter().getFormId() : names.get(0);
    }

    /** An operation of the listed entity in the registry is a data operation, also one with no plug-ins ([]). */
    @Override
    protected boolean isDataOperation(String operateKey) {
        return super.isDataOperation(operateKey) || Registry.section("operation").containsKey(entity() + "." + operateKey);
    }

    public BillList getBillList() {
        return getControl(BILL_LIST);
    }

    /**
     * Before the open life cycle, the list plug-ins set up the query: filterContainerInit, setFilter (starting from the
     * filters it was opened with and the keys of a linked query), beforeCreateListDataProvider; the life cycle (FormView.open) fires afterCreateNewData, as a list's data is new, and the grid queries its rows at its end.
     */
    @Override
    public void open(boolean isNew) {
        BillList list = getBillList();
        List<AbstractListPlugin> listPlugins = new ArrayList<>();
        for (AbstractFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                listPlugins.add((AbstractListPlugin) p);
            }
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs(this, new ArrayList<>());
        for (AbstractListPlugin p : listPlugins) {
            p.filterContainerInit(init);
        }
        List<QFilter> filters = new ArrayList<>();
        if (getFormShowParameter() instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters());
            List<Object> pks = ((ListShowParameter) getFormShowParameter()).getLinkQueryPkIdCollection();
            if (!pks.isEmpty()) {
                filters.add(new QFilter("id", "in", new ArrayList<>(pks)));
            }
        }
        SetFilterEvent setFilter = new SetFilterEvent(list, filters);
        for (AbstractListPlugin p : listPlugins) {
            p.setFilter(setFilter);
        }
        List<QFilter> listFilters = new ArrayList<>(setFilter.getQFilters());
        listFilters.addAll(setFilter.getCustomQFilters());
        list.setListFilters(listFilters);
        BeforeCreateListDataProviderArgs provider = new BeforeCreateListDataProviderArgs(list);
        for (AbstractListPlugin p : listPlugins) {
            p.beforeCreateListDataProvider(provider);
        }
        if (provider.getListDataProvider() != null) {
            list.setDataProvider(provider.getListDataProvider());
        }
        super.open(true);
    }

    /** The list's own toolbar "toolbarap" reaches every list plug-in. */
    @Override
    protected Map<AbstractFormPlugin, Control> itemClickListeners() {
        Map<AbstractFormPlugin, Control> listeners = super.itemClickListeners();
        for (AbstractFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin && !listeners.containsKey(p)) {
                listeners.put(p, getControl("toolbarap"));
            }
        }
        return listeners;
    }

    /** On a list, refresh queries the rows again; a data operation runs on the selected rows. */
    @Override
    protected OperationResult execute(String operateKey, OperateOption option, String entryKey) {
        if ("refresh".equals(operateKey)) {
            refresh();
            return new OperationResult();
        }
        if (!isDataOperation(operateKey)) {
            return new OperationResult();
        }
        String entity = entity();
        List<DynamicObject> rows = new ArrayList<>();
        for (ListSelectedRow row : getSelectedRows()) {
            DynamicObject stored = DataStore.find(entity, row.getPrimaryKeyValue());
            if (stored != null) {
                rows.add(stored);
            }
        }
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, entity, rows.toArray(new DynamicObject[0]), option);
        refresh();
        return result;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    @Override
    public void clearSelection() {
        getBillList().clearSelection();
    }

    @Override
    public void refresh() {
        getBillList().refresh();
    }

    /** A click on a hyperlink field of the current row: billListHyperLinkClick on the list plug-ins, then the grid's listeners unless cancelled. */
    public void hyperLinkClick(String fieldName) {
        BillList list = getBillList();
        ListSelectedRow current = list.getCurrentSelectedRowInfo();
        DynamicObjectCollection rows = list.getRows();
        int index = -1;
        for (int i = 0; current != null && i < rows.size(); i++) {
            if (DataStore.toLong(rows.get(i).getPkValue()) == DataStore.toLong(current.getPrimaryKeyValue())) {
                index = i;
            }
        }
        HyperLinkClickEvent event = new HyperLinkClickEvent(list, fieldName, index, index >= 0 ? rows.get(index) : null);
        HyperLinkClickArgs args = new HyperLinkClickArgs(event);
        for (AbstractFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel()) {
            for (HyperLinkClickListener l : new ArrayList<>(list.getHyperClickListeners())) {
                l.hyperLinkClick(event);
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
        lines.set(0, "list " + getFormShowParameter().getFormId() + (isClosed() ? " closed" : ""));
        lines.add(1, selected.toString());
        return lines;
    }
}
