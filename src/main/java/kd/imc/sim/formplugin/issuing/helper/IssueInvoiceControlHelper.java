/*
 * Two checks used before issuing. One is a static lookup of backfilled invoice records in
 * sim_bill_add_invoice that share a serial number with given bills. The other is an instance check
 * that items in certain tax categories come with a remark. The two methods work independently and
 * share only the entity name constant.
 */
package kd.imc.sim.formplugin.issuing.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.sim.common.helper.BillHelper;

/**
 * 开票前的明细校验；开票申请单回填的发票(sim_bill_add_invoice)
 */
public class IssueInvoiceControlHelper {

    private static final String ADD_INVOICE = "sim_bill_add_invoice";

    /** 建筑服务（305）、不动产经营租赁（30405）的税收分类编码前缀：须在备注栏注明项目地址 */
    private static final String[] REMARK_GOODS_CODES = {"305", "30405"};

    /**
     * 单据所在回填批次（serialno）的全部未取消的回填发票记录
     */
    public static DynamicObject[] findRelateInvoice(List<Long> billPks) {
        Set<String> serialNos = new HashSet<>();
        // The first query collects the serial numbers of non-cancelled records for the given
        // bills. The second returns every non-cancelled record in those serials, which can include
        // bills outside billPks.
        for (DynamicObject relate : BusinessDataServiceHelper.load(ADD_INVOICE, "serialno",
                new QFilter("originalbillid", "in", billPks).and(BillHelper.notCancelFilter()).toArray())) {
            serialNos.add(relate.getString("serialno"));
        }
        // When no bill has a record, the second query is skipped and an empty array is returned
        // rather than null.
        if (serialNos.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(ADD_INVOICE, "originalbillid,serialno,invoicecode,invoiceno",
                new QFilter("serialno", "in", serialNos).and(BillHelper.notCancelFilter()).toArray());
    }

    /**
     * 明细含建筑服务或不动产租赁时备注不能为空
     */
    public void checkSpecialTypeRemark(IFormView view, String itemsJson) {
        // Any non-blank remark passes without looking at the items.
        if (StringUtils.isNotBlank((String) view.getModel().getValue("invoiceremark"))) {
            return;
        }
        JSONArray items = JSON.parseArray(itemsJson);
        for (int i = 0; i < items.size(); i++) {
            // Matching is by prefix, so a code such as 30501 matches 305, and a null goodscode
            // matches nothing; the row in the message is 1-based, so index 0 reports row 1.
            if (StringUtils.startsWithAny(items.getJSONObject(i).getString("goodscode"), REMARK_GOODS_CODES)) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行为建筑服务或不动产租赁，请在备注中注明项目地址",
                        "IssueInvoiceControlHelper_0", "imc-sim-formplugin", new Object[0]), i + 1));
            }
        }
    }
}
