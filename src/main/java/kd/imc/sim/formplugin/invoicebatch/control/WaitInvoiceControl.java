/*
 * Serves the list of invoices awaiting issue (entity sim_vatinvoice). It builds the parameters for
 * linking a fully digital invoice, deletes selected rows when their issue status allows it, checks
 * organisation permission for selected rows, and finds invoices the tax channel has already issued
 * under each row's serial number (orderno). queryIssued is shared by getIssuedInvoiceList, which
 * reshapes each hit into fplsh/fpdm/fphm, and by submitIssueMQ, which passes each hit to
 * IssueInvoiceService.handleIssueResponse to write it back.
 */
package kd.imc.sim.formplugin.invoicebatch.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.issueinvoice.TaxInvoiceServiceClient;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.DeviceUtil;
import kd.imc.sim.formplugin.issuing.control.BatchInvoiceControl;

/**
 * 待开发票（sim_vatinvoice）列表的操作：删除、回退前的校验与已开发票的查询、同步，数电关联
 */
public class WaitInvoiceControl {

    private static final String ENTITY = "sim_vatinvoice";

    /**
     * 关联数电发票的弹窗参数：待开发票的流水号、购销方、票种、金额，开票日期自单据日期起
     */
    public void createAllEleRequest(Map<String, Object> params, DynamicObject invoice) {
        params.put("id", invoice.getPkValue());
        for (String field : new String[]{"orderno", "salertaxno", "buyertaxno", "invoicetype", "result", "account"}) {
            params.put(field, invoice.getString(field));
        }
        for (String field : new String[]{"invoiceamount", "totaltax", "totalamount"}) {
            params.put(field, invoice.getBigDecimal(field));
        }
        Date billDate = invoice.getDate("billdate");
        // A missing bill date falls back to the current date.
        params.put("issuetime", DateUtils.format(billDate == null ? new Date() : billDate));
    }

    /**
     * 删除所选的待开发票：已提交、开票中、已开票的不能删除
     */
    public void deleteWaitInvoice(AbstractFormPlugin plugin) {
        // The view is cast to IListView, so this works only from a list page; the same keys are
        // used for the check and for the delete.
        Object[] pks = ((IListView) plugin.getView()).getSelectedRows().getPrimaryKeyValues();
        for (DynamicObject invoice : BusinessDataServiceHelper.load(ENTITY, "billno,issuestatus", new QFilter("id", "in", pks).toArray())) {
            // Any row whose issue status is not in BatchInvoiceControl's set throws before
            // anything is deleted, so the delete is all or nothing.
            if (!BatchInvoiceControl.getInvoiceStatusSet().contains(invoice.getString("issuestatus"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%s已提交开票或已开票，不能删除", "WaitInvoiceControl_0",
                        "imc-sim-formplugin", new Object[0]), invoice.getString("billno")));
            }
        }
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(ENTITY), pks);
        // The reported count is the number of selected keys.
        plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("删除成功%s条", "WaitInvoiceControl_1",
                "imc-sim-formplugin", new Object[0]), pks.length));
    }

    /**
     * 所选的待开发票，须有其组织的该权限；未选或无权限时提示并返回null
     */
    public DynamicObject[] checkOrg(AbstractFormPlugin plugin, ListSelectedRowCollection rows, ImcPermItemEnum permItem) {
        // Callers must check for null, which is returned both here and when permission is missing.
        if (rows.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请至少选中一行数据!", "WaitInvoiceControl_2",
                    "imc-sim-formplugin", new Object[0]));
            return null;
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load(ENTITY, "orgid,orderno,issuestatus,buyertype,mergelable,issuesource",
                new QFilter("id", "in", rows.getPrimaryKeyValues()).toArray());
        // Each distinct org is checked once, and allMatch stops at the first denial; an empty load
        // passes and returns an empty array.
        boolean permitted = Arrays.stream(invoices).map(invoice -> DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid")))
                .distinct().allMatch(orgId -> PermissionHelper.checkOrgPermission(plugin, permItem, ENTITY, orgId));
        if (!permitted) {
            plugin.getView().showTipNotification(String.format(ResManager.loadKDString("您没有所选数据组织的“%s”权限",
                    "WaitInvoiceControl_3", "imc-sim-formplugin", new Object[0]), permItem.getDescription()));
            return null;
        }
        return invoices;
    }

    /**
     * 税控（或数电）中已按待开发票的流水号开出的发票：fplsh 流水号，fpdm 发票代码（数电票没有），fphm 发票号码
     */
    public List<JSONObject> getIssuedInvoiceList(DynamicObject[] invoices) {
        List<JSONObject> issuedList = new ArrayList<>();
        for (JSONObject issued : queryIssued(invoices)) {
            JSONObject invoice = new JSONObject(true);
            invoice.put("fplsh", issued.getString("orderno"));
            if (StringUtils.isNotBlank(issued.getString("invoicecode"))) {
                invoice.put("fpdm", issued.getString("invoicecode"));
            }
            invoice.put("fphm", issued.getString("invoiceno"));
            issuedList.add(invoice);
        }
        return issuedList;
    }

    /**
     * 已开出的发票同步回系统：页面缓存 cacheKey 中流水号的待开发票写回其开出的发票代码、号码、日期
     */
    public void submitIssueMQ(AbstractFormPlugin plugin, String cacheKey) {
        // The cache value holds serial numbers joined by commas; a blank or missing value ends the
        // call.
        String orderNos = plugin.getPageCache().get(cacheKey);
        if (StringUtils.isBlank(orderNos)) {
            return;
        }
        // The key is removed before any query runs, so a second call, or a call after a query
        // failure, finds nothing to sync.
        plugin.getPageCache().remove(cacheKey);
        // Every property of the entity is loaded so that the full invoice objects can be passed to
        // handleIssueResponse.
        DynamicObject[] invoices = BusinessDataServiceHelper.load(ENTITY, PropertieUtil.getAllPropertiesSplitByComma(ENTITY),
                new QFilter("orderno", "in", orderNos.split(",")).toArray());
        // Each hit is matched to the invoices by serial number and applied to every invoice with
        // that number.
        for (JSONObject issued : queryIssued(invoices)) {
            for (DynamicObject invoice : invoices) {
                if (invoice.getString("orderno").equals(issued.getString("orderno"))) {
                    IssueInvoiceService.handleIssueResponse(invoice, MsgResponse.valueOfSuccess(issued.toJSONString()));
                }
            }
        }
    }

    /**
     * Sends one "getInvoice" request per invoice. The channel comes from the device type of jqbh
     * and the fully-digital flag, and for fully digital invoices an empty jqbh is sent. Any
     * non-success error code throws KDBizException with the channel's message and stops the whole
     * loop.
     */
    private List<JSONObject> queryIssued(DynamicObject[] invoices) {
        List<JSONObject> issuedList = new ArrayList<>();
        for (DynamicObject invoice : invoices) {
            String jqbh = invoice.getString("jqbh");
            boolean allEle = InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"));
            JSONObject query = new JSONObject();
            query.put("salertaxno", invoice.getString("salertaxno"));
            query.put("jqbh", allEle ? "" : jqbh);
            MsgResponse response = TaxInvoiceServiceClient.send(TaxInvoiceServiceClient.channelOf(DeviceUtil.getDevType(jqbh), allEle),
                    "getInvoice", query);
            if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
                throw new KDBizException(response.getErrorMsg());
            }
            // A null parsed array adds no hits. Only entries whose orderno equals this invoice's
            // are kept; e.g. for invoice A, a response holding A and B keeps only A.
            JSONArray found = JSON.parseArray(response.getRespData());
            for (int i = 0; found != null && i < found.size(); i++) {
                if (invoice.getString("orderno").equals(found.getJSONObject(i).getString("orderno"))) {
                    issuedList.add(found.getJSONObject(i));
                }
            }
        }
        return issuedList;
    }
}
