/*
 * Lets the user pick red-info records from a bill list while a side selected-list mirrors the
 * picks. Every list query is limited by a filter that RedInfoHelper builds from the applicant,
 * buyer tax number, org and seller tax number passed in the view's custom params. After binding,
 * serial numbers passed as infoserialnos are added to the side list and matching loaded rows are
 * ticked. Row clicks add items to the side list, and removals there untick rows. OK returns the
 * ticked rows to the parent and closes, while the download button opens a dialog whose closing
 * refreshes the view.
 */
package kd.imc.sim.formplugin.approverissue.redprover;

import com.alibaba.fastjson.JSONArray;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.RedInfoHelper;

import org.apache.commons.collections.CollectionUtils;

public class RedInfoCheckPlugin extends AbstractFormPlugin implements ListRowClickListener, F7SelectedListRemoveListener, SearchEnterListener {


    /**
     * Rebuilds the whole filter set on each search, so earlier search terms do not accumulate.
     */
    @Override
    public void search(SearchEnterEvent event) {
        // The common filter goes in first, so a search can narrow the caller's scope but never
        // widen it.
        List<QFilter> filters = new ArrayList<>(4);
        //增加过滤条件
        filters.add(getCommonQFilter());

        List<Map<String, Object>> searchFields = event.getSearchFields();
        if (CollectionUtils.isNotEmpty(searchFields)) {
            for (Map<String, Object> search : searchFields) {
                List<String> fieldNames = (List<String>) search.get("fieldName");
                List<String> values = (List<String>) search.get("value");
                QFilter filter = null;
                // Within one search group, every field name is paired with every value and
                // OR-joined as a wildcard ftlike match. For example, fields [billno, buyername]
                // and value [x] give billno ftlike %x% OR buyername ftlike %x%. Each group is then
                // added as its own entry in the filter list.
                for (String fieldName : fieldNames) {
                    for (String value : values) {
                        if (filter == null) {
                            filter = new QFilter(fieldName, "ftlike", "%" + value + "%");
                        } else {
                            filter.or(fieldName, "ftlike", "%" + value + "%");
                        }
                    }
                }
                filters.add(filter);
            }
        }

        // Setting a new filter parameter replaces the previous one before the list reloads.
        BillList billList = this.getControl("billlistap");
        FilterParameter fp = new FilterParameter();
        fp.setQFilters(filters);
        billList.setFilterParameter(fp);
        billList.refreshData();
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        BillList billList = this.getControl("billlistap");
        FilterParameter fp = new FilterParameter();
        // On first load only the common filter applies, so the list opens showing the records that
        // match the caller's params.
        fp.setFilter(getCommonQFilter());
        billList.setFilterParameter(fp);
        billList.refreshData();
    }

    /**
     * All four values come from the custom params of the view that opened this form.
     */
    private QFilter getCommonQFilter() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Object applicant = params.get("applicant");
        Object buyerTaxNo = params.get("buyertaxno");
        Object billOrgId = params.get("orgPk");
        Object salerTaxNo = params.get("salertaxno");
        return RedInfoHelper.getRedInfoFromFilter(applicant, buyerTaxNo, billOrgId, salerTaxNo);
    }


    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Expected to be JSON array text of serial numbers.
        Object pk = customParams.get("infoserialnos");
        if (null != pk) {
            JSONArray array = JSONArray.parseArray(pk.toString());
            F7SelectedList selectedList = this.getControl("f7selectedlistap");
            List<ValueTextItem> items = new ArrayList<>();
            Set<String> pkSet = new HashSet<>();
            for (Object pks : array) {
                String pkStr = pks.toString();
                // The text is null because only the serial number is known here.
                ValueTextItem item = new ValueTextItem(pkStr, null);
                items.add(item);
                pkSet.add(pkStr);
            }
            selectedList.addItems(items);
            this.getView().updateView("f7selectedlistap");
            BillList billList = this.getControl("billlistap");
            // Only rows in the currently loaded query result can be matched. Serials with no
            // loaded row still appear in the side list but tick nothing.
            DynamicObjectCollection collection = billList.getListModel().getQueryResult().getCollection();
            List<Integer> selectRowList = new ArrayList<>();
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject obj = (DynamicObject) collection.get(i);
                // The match compares the row's infoserialno string against the passed serials.
                if (pkSet.contains(String.valueOf(obj.getString("infoserialno")))) {
                    selectRowList.add(i);
                }
            }
            // Returns before calling selectRows when no loaded row matched.
            if (selectRowList.size() == 0) {
                return;
            }
            billList.selectRows(selectRowList.stream().mapToInt(Integer::valueOf).toArray());
        }

    }


    @Override
    public void registerListener(EventObject e) {
        BillList billList = this.getControl("billlistap");
        billList.addListRowClickListener(this);
        F7SelectedList f7SelectedList = this.getControl("f7selectedlistap");
        f7SelectedList.addF7SelectedListRemoveListener(this);
        // The same RemoveClick handler serves both single removal and remove-all.
        f7SelectedList.addF7SelectedListRemoveAllListener(this);
        this.addClickListeners("btnok", "btndownload");
        Search search = this.getControl("searchap");
        search.addEnterListener(this);
    }


    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Returns the bill list's ticked rows, not the side list's items.
            this.getView().returnDataToParent(selectedRows);
            this.getView().close();
        }
        if ("btndownload".equals(key)) {
            // The dialog's action id matches the one closedCallBack checks, which links its
            // closing to the refresh.
            ViewUtil.openDialog(this, ResManager.loadKDString("红字信息表下载", "RedInfoCheckPlugin_0", "imc-sim-formplugin", new Object[0]), null, "sim_red_info_download", "sim_red_info_download");
        }

    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        F7SelectedList selectedList = this.getControl("f7selectedlistap");
        ListSelectedRowCollection col = evt.getListSelectedRowCollection();
        List<ValueTextItem> items = new ArrayList<>();
        for (ListSelectedRow row : col) {
            // Each item is keyed by the row's primary key, with the bill number as its text.
            ValueTextItem item = new ValueTextItem(String.valueOf(row.getPrimaryKeyValue()), row.getBillNo());
            items.add(item);
        }
        selectedList.addItems(items);
        this.getView().updateView("f7selectedlistap");

    }

    @Override
    public void RemoveClick(F7SelectedListRemoveEvent f7SelectedListRemoveEvent) {
        String param = (String) f7SelectedListRemoveEvent.getParam();
        BillList billList = this.getControl("billlistap");
        // A blank param is handled as remove-all, which unticks every row.
        if (StringUtils.isBlank(param)) {
            billList.clearSelection();
            return;
        }
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Drops the ticked row whose primary key string equals the removed item's key and keeps
        // the rest.
        selectedRows.removeIf(row -> Objects.equal(row.getPrimaryKeyValue().toString(), param));
        // When no ticked row remains, the selection is cleared instead of restored.
        if (selectedRows.size() == 0) {
            billList.clearSelection();
        } else {
            billList.restoreSelection(selectedRows);
        }

    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("sim_red_info_download".equals(actionId)) {
            // Runs the view's refresh operation after the download dialog closes.
            this.getView().invokeOperation("refresh");
        }
    }


}
