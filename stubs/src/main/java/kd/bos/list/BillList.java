// Stand-in of the Kingdee platform (kd.bos): the grid of a list: queries the rows of its entity, keeps the selected rows and the current one.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.host.DataStore;
import kd.bos.host.HostRunner;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private int current = -1;
    private String entity;
    /** The list's own filters (its setFilter event), set by the list view. */
    private List<QFilter> listFilters = new ArrayList<>();
    private ListDataProvider dataProvider = new ListDataProvider();
    private FilterParameter filterParameter = new FilterParameter();
    private FilterParameter clientQueryFilterParameter = new FilterParameter();
    private FilterParameter queryFilterParameter = new FilterParameter();
    private DynamicObjectCollection rows;
    private final List<BeforeBindDataListener> beforeBindDataListeners = new ArrayList<>();
    private final List<AfterBindDataListener> afterBindDataListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<ListRowClickListener> listRowClickListeners = new ArrayList<>();

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }

    public void setListFilters(List<QFilter> listFilters) {
        this.listFilters = listFilters;
    }

    public void setDataProvider(ListDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public void setClientQueryFilterParameter(FilterParameter parameter) {
        this.clientQueryFilterParameter = parameter;
    }

    public void setQueryFilterParameter(FilterParameter parameter) {
        this.queryFilterParameter = parameter;
    }

    public void addBeforeBindDataListener(BeforeBindDataListener listener) {
        beforeBindDataListeners.add(listener);
    }

    public void addAfterBindDataListener(AfterBindDataListener listener) {
        afterBindDataListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        listRowClickListeners.add(listener);
    }

    /** Queries the rows again (all filters, the order of the filter parameter), keeping the selection of rows still there. */
    public void refreshData() {
        if (entity == null) {
            return;
        }
        for (BeforeBindDataListener l : new ArrayList<>(beforeBindDataListeners)) {
            l.beforeBindData(new BeforeBindDataEvent(this));
        }
        List<QFilter> filters = new ArrayList<>(listFilters);
        filters.addAll(filterParameter.getQFilters());
        filters.addAll(clientQueryFilterParameter.getQFilters());
        filters.addAll(queryFilterParameter.getQFilters());
        dataProvider.setQuery(entity, filters, filterParameter.getOrderBy());
        // All rows come back in one call (start 0, limit -1), while the platform list fetches one
        // page at a time.
        rows = dataProvider.getData(0, -1);
        List<Object> pks = new ArrayList<>();
        for (ListSelectedRow row : selectedRows) {
            if (indexOf(row.getPrimaryKeyValue()) >= 0) {
                pks.add(row.getPrimaryKeyValue());
            }
        }
        select(pks, pks.isEmpty() ? -1 : 0);
        for (AfterBindDataListener l : new ArrayList<>(afterBindDataListeners)) {
            l.afterBindData(new AfterBindDataEvent(this));
        }
    }

    public void refresh() {
        refreshData();
    }

    /** The rows the grid shows (queried on first use). */
    public DynamicObjectCollection getRows() {
        if (rows == null) {
            refreshData();
        }
        return rows == null ? new DynamicObjectCollection() : rows;
    }

    @Override
    public String state() {
        if (entity == null) {
            return null;
        }
        List<Object> ids = new ArrayList<>();
        StringBuilder provided = new StringBuilder();
        for (DynamicObject row : getRows()) {
            ids.add(row.getPkValue());
            if (dataProvider.getClass() != ListDataProvider.class) {
                // rows a plug-in's own data provider gave: their head fields, as the grid shows them
                List<String> fields = new ArrayList<>();
                row.values().forEach((k, v) -> {
                    if (!(v instanceof DynamicObjectCollection) && !"id".equals(k)) {
                        fields.add(k);
                    }
                });
                provided.append("\n    ").append(HostRunner.format(row, fields));
            }
        }
        return "rows " + ids + provided;
    }

    public ListModel getListModel() {
        return new ListModel(new QueryResult(getRows()));
    }

    private int indexOf(Object pk) {
        List<DynamicObject> shown = getRows();
        for (int i = 0; i < shown.size(); i++) {
            if (DataStore.toLong(shown.get(i).getPkValue()) == DataStore.toLong(pk)) {
                return i;
            }
        }
        return -1;
    }

    /** Selects the rows of these primary keys; the one at index current gets the focus. */
    public void select(List<Object> primaryKeys, int current) {
        selectedRows.clear();
        for (Object pk : primaryKeys) {
            selectedRows.add(selectedRow(pk));
        }
        this.current = current;
    }

    private ListSelectedRow selectedRow(Object pk) {
        int index = entity == null ? -1 : indexOf(pk);
        DynamicObject row = index >= 0 ? getRows().get(index) : entity == null ? null : DataStore.find(entity, pk);
        return row == null ? new ListSelectedRow(pk) : new ListSelectedRow(row);
    }

    public void selectRows(int[] indexes) {
        List<Object> pks = new ArrayList<>();
        for (int i : indexes) {
            pks.add(getRows().get(i).getPkValue());
        }
        select(pks, pks.isEmpty() ? -1 : pks.size() - 1);
    }

    public void selectAllRows() {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : getRows()) {
            pks.add(row.getPkValue());
        }
        select(pks, pks.isEmpty() ? -1 : 0);
    }

    public void clearSelection() {
        selectedRows.clear();
        current = -1;
    }

    public void restoreSelection(ListSelectedRowCollection rows) {
        List<ListSelectedRow> kept = new ArrayList<>(rows);
        selectedRows.clear();
        selectedRows.addAll(kept);
        current = kept.isEmpty() ? -1 : 0;
    }

    /** A click on rows of the grid: they become the selection, then listRowClick on the listeners. */
    public void rowClick(int[] indexes) {
        selectRows(indexes);
        for (ListRowClickListener l : new ArrayList<>(listRowClickListeners)) {
            l.listRowClick(new ListRowClickEvent(this, selectedRows));
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return current >= 0 && current < selectedRows.size() ? selectedRows.get(current) : null;
    }
}
