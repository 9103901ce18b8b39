// Stand-in of the fi/ar module (应收): the check it offers before invoicing applications are pushed to receivable bills.
package stub.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class Original2FinArCheckService {

    /**
     * A core bill number (the sales order behind an application row) may give one receivable bill only: the stored
     * receivable bills (ar_finarbill, entry rows' e_corebillno) already holding one of them make the push fail.
     */
    public Map<String, Object> checkSameCoreNoSalOutBill(Set<String> coreBillNos) {
        Map<String, Object> result = new HashMap<>();
        for (DynamicObject arBill : BusinessDataServiceHelper.load("ar_finarbill", "billno,entry.e_corebillno",
                new QFilter("entry.e_corebillno", "in", coreBillNos).toArray())) {
            for (DynamicObject row : arBill.getDynamicObjectCollection("entry")) {
                if (coreBillNos.contains(row.getString("e_corebillno"))) {
                    result.put("success", false);
                    result.put("errMsg", "核心单据" + row.getString("e_corebillno") + "已生成应收单" + arBill.getString("billno"));
                    return result;
                }
            }
        }
        result.put("success", true);
        return result;
    }
}
