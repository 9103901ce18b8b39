// Stand-in of the fi/ar module (应收): writing off (冲销) the receivable bills pushed from invoicing applications.
package stub.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ArWriteOffService {

    private static final String[] AMOUNTS = {"amount", "tax", "recamount", "reclocalamt", "localamt", "taxlocamt"};
    private static final String[] ROW_AMOUNTS = {"e_quantity", "e_amount", "e_tax", "e_recamount", "e_reclocalamt", "e_localamt",
        "e_taxlocalamt"};

    /**
     * A pushed receivable bill (ar_finarbill) keeps the number of its invoicing application. Each application must have
     * one not yet written off; each such bill is marked written off (writeoffstatus 1) and gets a red bill (its number
     * with "-CX") of the negated amounts and quantities. Nothing is changed when one application fails.
     */
    public Map<String, Object> writeOff(List<Object> originalBillPks) {
        Map<String, Object> result = new HashMap<>();
        List<DynamicObject> arBills = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load("sim_original_bill", "billno",
                new QFilter("id", "in", originalBillPks).toArray())) {
            DynamicObject[] found = BusinessDataServiceHelper.load("ar_finarbill", "billno,writeoffstatus",
                    new QFilter("billno", "=", bill.getString("billno")).toArray());
            String error = found.length == 0 ? "开票申请单" + bill.getString("billno") + "没有下推的应收单" : null;
            for (DynamicObject arBill : found) {
                if ("1".equals(arBill.getString("writeoffstatus"))) {
                    error = "应收单" + arBill.getString("billno") + "已冲销";
                }
                arBills.add(arBill);
            }
            if (error != null) {
                result.put("success", false);
                result.put("errMsg", error);
                return result;
            }
        }
        List<DynamicObject> saved = new ArrayList<>();
        for (DynamicObject arBill : arBills) {
            DynamicObject red = BusinessDataServiceHelper.newDynamicObject("ar_finarbill");
            copyNegated(arBill, red, AMOUNTS);
            red.set("billno", arBill.getString("billno") + "-CX");
            DynamicObjectCollection redRows = red.getDynamicObjectCollection("entry");
            for (DynamicObject row : arBill.getDynamicObjectCollection("entry")) {
                copyNegated(row, redRows.addNew(), ROW_AMOUNTS);
            }
            arBill.set("writeoffstatus", "1");
            red.set("writeoffstatus", "1");
            saved.add(arBill);
            saved.add(red);
        }
        SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
        result.put("success", true);
        return result;
    }

    private static void copyNegated(DynamicObject from, DynamicObject to, String[] negated) {
        for (Map.Entry<String, Object> e : from.values().entrySet()) {
            if (!"id".equals(e.getKey()) && !"seq".equals(e.getKey()) && !(e.getValue() instanceof DynamicObjectCollection)) {
                to.set(e.getKey(), e.getValue());
            }
        }
        for (String field : negated) {
            if (from.get(field) instanceof BigDecimal) {
                to.set(field, from.getBigDecimal(field).negate());
            }
        }
    }
}
