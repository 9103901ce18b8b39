// Stand-in of the Kingdee platform (kd.bos): base of an import plug-in: bills are imported in batches, each batch through beforeSave and save.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.Registry;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public abstract class BatchImportPlugin {

    protected ImportContext ctx;

    /** Runs the import of the bills read from a workbook (the host's "import" command). */
    public List<ApiResult> importBills(ImportContext context, List<ImportBillData> bills, ImportLogger logger) {
        this.ctx = context;
        List<ApiResult> results = new ArrayList<>();
        int size = Math.max(1, getBatchImportSize());
        for (int from = 0; from < bills.size(); from += size) {
            List<ImportBillData> batch = new ArrayList<>(bills.subList(from, Math.min(bills.size(), from + size)));
            beforeSave(batch, logger);
            results.add(save(batch, logger));
        }
        return results;
    }

    protected void beforeSave(List<ImportBillData> list, ImportLogger logger) {
    }

    /** Saves the bills through the form's save operation; "a.b" keys set field b of the referenced object a (a row of its base-data entity). */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        if (rowdatas.isEmpty()) {
            return ApiResult.success(new ArrayList<>());
        }
        DynamicObject[] bills = new DynamicObject[rowdatas.size()];
        for (int i = 0; i < bills.length; i++) {
            bills[i] = toBill(rowdatas.get(i).getData());
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", ctx.getFormId(), bills, OperateOption.create());
        if (!result.isSuccess()) {
            return ApiResult.fail(result.getMessage(), "1");
        }
        return ApiResult.success(result.getSuccessPkIds());
    }

    private DynamicObject toBill(JSONObject data) {
        DynamicObject bill = new DynamicObject(ctx.getFormId());
        for (Map.Entry<String, Object> e : data.entrySet()) {
            String key = e.getKey();
            int dot = key.indexOf('.');
            if (dot < 0) {
                bill.set(key, e.getValue());
            } else {
                String field = key.substring(0, dot);
                DynamicObject ref = bill.getDynamicObject(field);
                if (ref == null) {
                    // a base-data field's entity (registry kind "control": "BasedataEdit <entity>")
                    String[] control = String.join(" ", Registry.names("control", ctx.getFormId() + "." + field)).trim().split("\\s+");
                    ref = new DynamicObject(control.length > 1 ? control[1] : field);
                    bill.set(field, ref);
                }
                ref.set(key.substring(dot + 1), e.getValue());
            }
        }
        return bill;
    }

    protected int getBatchImportSize() {
        return 100;
    }
}
