// Stand-in of the invoice-receiving module (kd.imc.rim) service FpzsService: downloads a taxpayer's output invoices of a period from the 乐企 platform (the tax invoice stand-in) into the sales invoices, as a batch applied for and then asked for its result.
package stub.rim;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.OutsideServer;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.util.DynamicObjectUtil;

public class FpzsService {

    private static final String BATCH = "rim_out_invoice_batch";

    /** Applies for a download: {invoiceType (base code), taxNo, orgId, dataType, firstDate, endDate} -> data.batchNo. */
    public Map<String, Object> outInvoiceApply(Map<String, Object> param) {
        if (param.get("taxNo") == null || param.get("firstDate") == null || param.get("endDate") == null) {
            return answer("1001", "taxNo、firstDate、endDate不能为空", null);
        }
        DynamicObject batch = new DynamicObject(BATCH);
        batch.set("batchno", "FPZS" + DataStore.nextId());
        for (String key : new String[]{"invoiceType", "taxNo", "orgId", "firstDate", "endDate"}) {
            batch.set(key.toLowerCase(), param.get(key));
        }
        batch.set("status", "processing");
        DataStore.save(batch);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("batchNo", batch.getString("batchno"));
        return answer("0000", "", data);
    }

    /** The result of a batch {batchNo}: it is downloaded when first asked for; data {status, totalNum, successNum}. */
    public Map<String, Object> outInvoiceDownloadResult(Map<String, Object> param) {
        List<DynamicObject> batches = DataStore.select(BATCH, new QFilter("batchno", "=", param.get("batchNo")).toArray());
        if (batches.isEmpty()) {
            return answer("1001", "批次不存在：" + param.get("batchNo"), null);
        }
        DynamicObject batch = batches.get(0);
        if ("processing".equals(batch.getString("status"))) {
            download(batch);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("status", batch.getString("status"));
        data.put("totalNum", batch.getString("totalnum"));
        data.put("successNum", batch.getString("successnum"));
        return answer("0000", "", data);
    }

    /** The taxpayer's invoices of the period and kind that the platform keeps; those the sales invoices lack are added. */
    private void download(DynamicObject batch) {
        JSONObject query = new JSONObject();
        query.put("salertaxno", batch.getString("taxno"));
        query.put("startDate", batch.getString("firstdate"));
        query.put("endDate", batch.getString("enddate"));
        JSONObject request = new JSONObject();
        request.put("msgType", "getInvoice");
        request.put("reqData", query);
        JSONArray invoices = JSON.parseArray(JSON.parseObject(OutsideServer.call("/taxinvoice/lqpt", request.toJSONString())).getString("respData"));
        int total = 0;
        int success = 0;
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            if (!batch.getString("invoicetype").equals(InvoiceType.getBaseCodeByInvoiceTypeCode(invoice.getString("invoicetype")))) {
                continue;
            }
            total++;
            QFilter same = new QFilter("invoiceno", "=", invoice.getString("invoiceno")).and("invoicecode", "=", invoice.getString("invoicecode"));
            if (DataStore.select("sim_vatinvoice", same.toArray()).isEmpty()) {
                DynamicObject row = new DynamicObject("sim_vatinvoice");
                DynamicObjectUtil.json2DynamicObjectContainItems(invoice, row, false);
                row.set("orgid", batch.get("orgid"));
                row.set("issuestatus", "0");
                DataStore.save(row);
            }
            success++;
        }
        batch.set("totalnum", total);
        batch.set("successnum", success);
        batch.set("status", "success");
        DataStore.save(batch);
    }

    private static Map<String, Object> answer(String errcode, String description, Map<String, Object> data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("errcode", errcode);
        answer.put("description", description);
        answer.put("data", data);
        return answer;
    }
}
