/*
 * Lists paper invoice rolls in a read-only grid and lets the user pick one, returning the roll's
 * code and next invoice number to the calling page. The rolls arrive as the custom parameter
 * "volumn" and the current invoice as "info". The current invoice code and number are kept in the
 * page cache so that afterBindData can preselect the roll that contains them. Clicking the OK
 * button returns the choice and closes the view.
 */
package kd.imc.sim.formplugin.issuing;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.dto.PaperInvoiceRollInfoDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;

public class InvoiceVolumnInfoPlugin extends AbstractFormPlugin implements ClickListener {

    private static final String PAGE_KEY_BTNOK = "btnok";
    public static final String PAGE_KEY_VOLUMNLIST = "volumnlist";
    /**
     * These keys name the page cache entries and also the entries of the map returned to the
     * parent.
     */
    public static final String KEY_INVOICECODE = "invoice_code";
    public static final String KEY_INVOICENUM = "invoice_num";

    @Override
    public void registerListener(EventObject e) {
        // Only the OK button is registered, and click ignores any other source.
        addClickListeners(PAGE_KEY_BTNOK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // 创建数据-初始化卷列表
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        JSONObject jsonObject = (JSONObject) customParams.get("info");
        JSONArray jsonArray = (JSONArray) customParams.get("volumn");

        List<PaperInvoiceRollInfoDTO.RollInfo> volumnList = jsonArray.toJavaList(PaperInvoiceRollInfoDTO.RollInfo.class);
        PaperInvoiceRollInfoDTO.InvoiceInfo invoiceInfo = jsonObject.toJavaObject(PaperInvoiceRollInfoDTO.InvoiceInfo.class);
        // 发票

        this.getPageCache().put(KEY_INVOICECODE, invoiceInfo.getInvoice_code());
        this.getPageCache().put(KEY_INVOICENUM, invoiceInfo.getInvoice_num());

        // 填充前端
        for (int i = 0; i < volumnList.size(); i++) {
            // Each roll gets a new entry row whose index matches the loop index, so setValue
            // targets row i.
            this.getModel().createNewEntryRow(PAGE_KEY_VOLUMNLIST);

            this.getModel().setValue("invoice_code", volumnList.get(i).getInvoice_code(), i);

            // 余量
            String remainder = volumnList.get(i).getRemainder();
            this.getModel().setValue("remainder", remainder, i);

            // 卷类型
            String lc = InvoiceUtils.getInvoiceFormsType(volumnList.get(i).getInvoice_code()).getDesc();
            this.getModel().setValue("lc", lc, i);

            // 跨期选中
            this.getModel().setValue("select", volumnList.get(i).getSelect(), i);

            // 库存单卷总数
            String amount = volumnList.get(i).getAmount();
            this.getModel().setValue("amount", amount, i);

            // 起始号码
            String invoice_num = volumnList.get(i).getInvoice_num();
            this.getModel().setValue("invoice_num", invoice_num, i);

            // 当前票号 = 起始号码 + （总数 - 余量）
            if ("0".equals(remainder)) {
                this.getModel().setValue("current_invoiceno", "", i);
            } else {
                this.getModel().setValue("current_invoiceno",
                        String.valueOf(calculateCurrentInvoiceNo(invoice_num, remainder, amount)), i);
            }
        }
        // Removes any entry rows that hold no data.
        this.getModel().clearNoDataRow();

        // 修改锁定模式
        this.getView().setEnable(false, PAGE_KEY_VOLUMNLIST);
    }

    /**
     * Parses as int and returns an int, so leading zeros of the start number are not kept in the
     * shown value. Example: start "100", amount "50", remainder "20" gives 100 + (50 - 20) = 130.
     */
    private int calculateCurrentInvoiceNo(String invoiceNo, String remainder, String amount) {
        int startInvoiceNo = Integer.parseInt(invoiceNo);
        int remainderIntVlaue = Integer.parseInt(remainder);
        int amountIntValue = Integer.parseInt(amount);
        return startInvoiceNo + (amountIntValue - remainderIntVlaue);
    }

    @Override
    public void afterBindData(EventObject e) {
        // 绑定数据-选中卷列表定位行
        EntryGrid grid = this.getView().getControl(PAGE_KEY_VOLUMNLIST);
        // 获取卷列表数据
        DynamicObject[] dataEntitys = grid.getEntryData().getDataEntitys();
        // Counts the rows passed before a match. If no row matches, the count reaches the row
        // count and row 0 is selected instead; for example, a match in the second of three rows
        // gives 1, and no match gives 3, which becomes 0.
        int selectInex = 0;
        String currentInvoiceCode = this.getPageCache().get(KEY_INVOICECODE);
        String currentInvoiceNum = this.getPageCache().get(KEY_INVOICENUM);

        for (DynamicObject dynamicObject : dataEntitys) {
            // 定位到包含当前票号的行
            if (currentInvoiceCode.equals(dynamicObject.get("invoice_code"))) {
                // A roll matches when its code equals the cached code and the cached number lies
                // from its start number up to start plus amount, both ends included.
                if (Long.parseLong(currentInvoiceNum) >= Long.parseLong(dynamicObject.getString("invoice_num"))
                        && Long.parseLong(currentInvoiceNum) <= Long.parseLong(dynamicObject.getString("invoice_num"))
                        + Long.parseLong(dynamicObject.getString("amount"))) {
                    break;
                }
            }
            selectInex = selectInex + 1;
        }
        grid.selectRows(selectInex >= dataEntitys.length ? 0 : selectInex);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        if (PAGE_KEY_BTNOK.equals(source.getKey())) {
            EntryGrid grid = this.getView().getControl(PAGE_KEY_VOLUMNLIST);
            int[] rows = grid.getSelectRows();
            // 如果未选择卷，给予提示信息
            if (rows.length < 1) {
                throw new KDBizException(ResManager.loadKDString("请选择一条记录", "InvoiceVolumnInfoPlugin_0", "imc-sim-formplugin"));
            }
            Map<String, Object> rMap = new HashMap<>();
            // 获取选中的行数据
            DynamicObject[] dataEntitys = grid.getEntryData().getDataEntitys();
            if (dataEntitys.length > 0) {
                PaperInvoiceRollInfoDTO.RollInfo rollInfo = (PaperInvoiceRollInfoDTO.RollInfo)
                        DynamicObjectUtil.dynamicObject2Bean(PaperInvoiceRollInfoDTO.RollInfo.class, dataEntitys[rows[0]]);
                int used = Integer.parseInt(rollInfo.getAmount()) - Integer.parseInt(rollInfo.getRemainder());
                // 初始化返回参数
                rMap.put(KEY_INVOICECODE, rollInfo.getInvoice_code());
                rMap.put(KEY_INVOICENUM, getNextInvoiceNum(rollInfo.getInvoice_num(), used));
            }
            // 返回给调用页面
            this.getView().returnDataToParent(rMap);
            this.getView().close();
        }
    }

    /**
     * Adds used to the start number and left-pads with zeros to the start number's length; for
     * example, "00012345" with 3 used gives "12348", padded to "00012348".
     */
    public String getNextInvoiceNum(String startInvoiceNum, Integer used) {
        String tnum = String.valueOf(Long.parseLong(startInvoiceNum) + used);
        return String.join("", Collections.nCopies(startInvoiceNum.length() - tnum.length(), "0"))+tnum;
    }
}
