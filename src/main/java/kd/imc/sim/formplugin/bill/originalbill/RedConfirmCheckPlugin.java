/*
 * Runs a bill selection form that lists red confirmation bills narrowed by the custom parameters
 * the caller passes in. It lets the user pick rows into a side selected list and returns the
 * picked bill numbers to the parent on confirm. The shared state lives in two controls, the bill
 * list "billlistap" and the selected list "f7selectedlistap", and every handler reads or writes
 * them directly. The download button opens a dialog, and that dialog's return value starts a
 * background task whose outcome comes back through closedCallBack. Keyword search rebuilds the
 * list filter but keeps the common conditions.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import com.alibaba.fastjson.JSONArray;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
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
import kd.bos.schedule.api.TaskInfo;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.schedule.redconfirm.RedConfirmBillDownloadTask;

import org.apache.commons.collections.CollectionUtils;

public class RedConfirmCheckPlugin extends AbstractFormPlugin implements ListRowClickListener, F7SelectedListRemoveListener, SearchEnterListener {

    @Override
    public void registerListener(EventObject e) {
        BillList billList = this.getControl("billlistap");
        billList.addListRowClickListener(this);

        // Only "download" and "confirm" have a case in click, so a click on "cancel" passes
        // through the switch with no action here.
        this.addClickListeners("cancel", "download", "confirm");
        F7SelectedList f7SelectedList = this.getControl("f7selectedlistap");
        f7SelectedList.addF7SelectedListRemoveListener(this);
        f7SelectedList.addF7SelectedListRemoveAllListener(this);

        Search search = this.getControl("searchap");
        search.addEnterListener(this);
    }


    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "download":
                Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();

                Map<String, Object> map = new HashMap<>(4);
                // If "org" is absent, String.valueOf yields "null" and parseLong throws
                // NumberFormatException, so the caller must always pass an org.
                map.put("org", Long.parseLong(String.valueOf(params.get("org"))));
                // The dialog's action id matches the "sim_red_confirm_bill_down" case in
                // closedCallBack, which receives the dialog's return value.
                ViewUtil.openDialog(this, ResManager.loadKDString("红字确认单下载", "RedConfirmCheckPlugin_0",
                                "imc-sim-formplugin", new Object[0]),
                        map, "sim_red_confirm_bill_down", "sim_red_confirm_bill_down");
                break;
            case "confirm": {
                BillList billlist = getView().getControl("billlistap");
                // The list grows as rows are added, and an empty selection returns an empty list
                // to the parent.
                List<String> numbers = Lists.newArrayListWithCapacity(0);
                for (ListSelectedRow selectedRow : billlist.getSelectedRows()) {
                    numbers.add(selectedRow.getNumber());
                }
                // Data is returned before close so that the parent's callback receives it.
                this.getView().returnDataToParent(numbers);
                getView().close();
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //设置过滤条件
        QFilter filter = getCommonQFilter();
        BillList billList = this.getControl("billlistap");
        // 获取列表过滤参数
        FilterParameter fp = new FilterParameter();
        // Setting the filter at creation means the very first load of the list is already
        // restricted to eligible bills.
        fp.setFilter(filter);
        billList.setFilterParameter(fp);
        billList.refreshData();
    }


    /**
     * 获取通用过滤条件
     */
    private QFilter getCommonQFilter() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // 未占用
        QFilter occupyFilter = new QFilter("occupystatus", "!=", "1");
        Object buyerName = params.get("buyername");
        Object buyerTaxNo = params.get("buyertaxno");
        Object salerTaxNo = params.get("salertaxno");
        // The buyer tax number takes precedence over the buyer name, and when both are blank no
        // buyer condition is added at all.
        if (StringUtils.isNotBlank(buyerTaxNo)) {
            occupyFilter.and("buyertaxno", "=", buyerTaxNo);
        } else if (StringUtils.isNotBlank(buyerName)) {
            occupyFilter.and("buyername", "=", buyerName);
        }
        //销方
        QFilter salerFilter = new QFilter("salertaxno", "=", salerTaxNo);
        //开票成功
        QFilter issueFilter = new QFilter("issuestatus", "not in", new String[]{"0", "1"});
        //红字确认单状态
        QFilter statusFilter = new QFilter("confirmstatus", "in", new String[]{"01", "02", "03", "04"});
        //参与数电上传
        QFilter uploadFilter = new QFilter("uploadstatus", "=", "1");
        // For example, with buyertaxno "X" and salertaxno "Y", the result requires occupystatus !=
        // "1", buyertaxno = "X", issuestatus not in 0/1, salertaxno = "Y", confirmstatus in 01–04
        // and uploadstatus = "1".
        return occupyFilter.and(issueFilter).and(salerFilter).and(statusFilter).and(uploadFilter);
    }

    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // This requires "infocode" to be present, because toString on null throws. The regex
        // matches strings made only of brackets and double quotes, such as "[]" or an empty
        // string, and in that case nothing is preselected.
        if (params.get("infocode").toString().matches("^[\\[\\]\\\"]*$")) {
            return;
        }
        Object infoNumbers = params.get("infocode");
        if (StringUtils.isNotBlank(infoNumbers)) {
            JSONArray array = JSONArray.parseArray(infoNumbers.toString());
            F7SelectedList selectedList = this.getControl("f7selectedlistap");
            List<ValueTextItem> items = new ArrayList<>();
            Set<String> pkSet = new HashSet<>();
            for (Object pks : array) {
                String pkStr = pks.toString();
                // Here the item value is the bill number with no text, whereas listRowClick stores
                // the primary key as the value and the number as the text. RemoveClick therefore
                // compares against both.
                ValueTextItem item = new ValueTextItem(pkStr, null);
                items.add(item);
                pkSet.add(pkStr);
            }
            selectedList.addItems(items);
            this.getView().updateView("f7selectedlistap");
            BillList billList = this.getControl("billlistap");
            // Only rows in the currently loaded query result are matched. If infocode is ["A","C"]
            // and the rows are A, B, C, the indices 0 and 2 get selected.
            DynamicObjectCollection collection = billList.getListModel().getQueryResult().getCollection();
            List<Integer> selectRowList = new ArrayList<>();
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject obj = (DynamicObject) collection.get(i);
                if (pkSet.contains(String.valueOf(obj.getString("number")))) {
                    selectRowList.add(i);
                }
            }
            if (selectRowList.size() != 0) {
                billList.selectRows(selectRowList.stream().mapToInt(Integer::valueOf).toArray());
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A null return value, such as a dialog closed without a result, is ignored for every
        // action id.
        if (null == returnData) {
            return;
        }
        switch (actionId) {
            //调任务
            case "sim_red_confirm_bill_down":
                AllEleRedConfirmDownLoadRequestDTO request = (AllEleRedConfirmDownLoadRequestDTO) closedCallBackEvent.getReturnData();
                // The download request from the dialog is handed to the task dispatcher. The
                // "dispatchTask" case below reads the task result if it comes back under that
                // action id.
                new RedConfirmBillDownloadTask().formDispatchTask(this, request, ResManager.loadKDString("红字确认单下载",
                        "RedConfirmCheckPlugin_0", "imc-sim-formplugin", new Object[0]), null);
                break;
            case "dispatchTask":
                Map<String, Object> result = (Map) returnData;
                //通知信息
                String taskInfoStr = (String) result.get("taskinfo");
                //返回任务信息
                if (org.apache.commons.lang3.StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    //如果任务已经结束且存在返回信息
                    if (taskInfo.isTaskEnd() && org.apache.commons.lang3.StringUtils.isNotBlank(taskInfo.getData())) {
                        Map<String, Object> data = SerializationUtils.fromJsonString(taskInfo.getData(),
                                Map.class);
                        // The value is unboxed, so a missing "success" key throws. On success the
                        // message is still read from the "errMsg" key, and the list is refreshed
                        // so the downloaded bills appear.
                        Boolean success = (Boolean) data.get("success");
                        if (success) {
                            this.getView().showSuccessNotification((String) data.get("errMsg"), 6000);
                            this.getView().invokeOperation("refresh");
                        } else {
                            this.getView().showErrorNotification((String) data.get("errMsg"));
                        }
                    }
                }

            // The "dispatchTask" case has no break, so it falls into default, which only breaks
            // and changes nothing.
            default:
                break;
        }
    }

    @Override
    public void search(SearchEnterEvent enterEvent) {

        List<QFilter> filters = new ArrayList<>(4);
        //加入通用条件
        filters.add(getCommonQFilter());
        List<Map<String, Object>> searchFields = enterEvent.getSearchFields();
        if (CollectionUtils.isNotEmpty(searchFields)) {
            for (Map<String, Object> search : searchFields) {
                List<String> fieldNames = (List<String>) search.get("fieldName");
                List<String> values = (List<String>) search.get("value");
                QFilter filter = null;
                // Every field/value pair is ORed into one filter per search entry. For example,
                // fields [number, buyername] with value "ab" become number ftlike "%ab%" OR
                // buyername ftlike "%ab%".
                for (String fieldName : fieldNames) {
                    for (String value : values) {
                        if (filter == null) {
                            filter = new QFilter(fieldName, "ftlike", "%" + value + "%");
                        } else {
                            filter.or(fieldName, "ftlike", "%" + value + "%");
                        }
                    }
                }
                // Each search entry is added as a separate filter in the list, next to the common
                // filter.
                filters.add(filter);
            }
        }
        BillList billList = this.getControl("billlistap");
        // 获取列表过滤参数
        FilterParameter fp = new FilterParameter();
        fp.setQFilters(filters);
        billList.setFilterParameter(fp);
        billList.refreshData();
    }


    @Override
    public void listRowClick(ListRowClickEvent evt) {
        F7SelectedList selectedList = this.getControl("f7selectedlistap");
        ListSelectedRowCollection col = evt.getListSelectedRowCollection();
        List<ValueTextItem> items = new ArrayList<>();
        for (ListSelectedRow row : col) {
            // The primary key becomes the item value and the bill number its display text.
            ValueTextItem item = new ValueTextItem(String.valueOf(row.getPrimaryKeyValue()), row.getNumber());
            items.add(item);
        }
        selectedList.addItems(items);
        this.getView().updateView("f7selectedlistap");
    }

    /**
     * A blank parameter means all items were removed, so the whole list selection is cleared.
     */
    public void RemoveClick(F7SelectedListRemoveEvent f7SelectedListRemoveEvent) {
        String param = (String) f7SelectedListRemoveEvent.getParam();
        BillList billList = this.getControl("billlistap");
        if (StringUtils.isBlank(param)) {
            billList.clearSelection();
            return;
        }
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // A row is dropped when either its primary key or its number equals the removed value,
        // which covers items added by click as well as those preselected from infocode.
        selectedRows.removeIf(row -> Objects.equal(row.getPrimaryKeyValue().toString(), param)
                || Objects.equal(row.getNumber(), param));
        // If no rows remain, the selection is cleared; otherwise the remaining rows are reapplied
        // so the list matches the selected list.
        if (selectedRows.size() == 0) {
            billList.clearSelection();
        } else {
            billList.restoreSelection(selectedRows);
        }

    }


}
