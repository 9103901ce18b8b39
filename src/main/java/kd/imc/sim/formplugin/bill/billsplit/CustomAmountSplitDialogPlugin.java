/*
 * Drives a dialog that lets the user split one bill into several invoices by typing a
 * tax-inclusive amount (jshj) per row, while the last row is locked and always holds whatever is
 * left of the original total. The request JSON and bill JSON arrive as custom parameters and are
 * kept as strings in the page cache, together with the rounded original amount. Each edit, add or
 * delete rebalances the amounts, then schedules a "split" client callback that runs the split
 * helper and writes each invoice's pre-tax amount (bshje) back to its row. Writes made by the
 * plugin itself are wrapped in an "addrow" page-cache flag so propertyChanged ignores them.
 * Confirm reruns the split, checks the equipment limit and hands the result on.
 */
package kd.imc.sim.formplugin.bill.billsplit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitHelper;

public class CustomAmountSplitDialogPlugin extends AbstractHSAmountSplitPlugin {

    private static final Log LOG = LogFactory.getLog(CustomAmountSplitDialogPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();

        if (customParams.get("tips") != null) {
            getView().showTipNotification((String) customParams.get("tips"));
        }
        String args = (String) customParams.get("requestJson");
        LOG.info("自定义金额拆分 requestJson" + args);
        // Only strings go into the page cache, so the confirm handler and executeSplit parse
        // requestJson and cacheBill again on every split.
        getPageCache().put("requestJson", args);

        String cacheBillStr = (String) customParams.get("cacheBill");
        LOG.info("自定义金额拆分 cacheBill" + cacheBillStr);
        getPageCache().put("cacheBill", cacheBillStr);

        try {
            JSONObject cacheBillJsonObject = JSON.parseObject(cacheBillStr);
            // A MsgException thrown from here on is shown as its own message; any other failure is
            // logged and shown as a generic split error.
            setLimitAmountToView(this, cacheBillStr, getEquipmentLimit(cacheBillJsonObject));
            // 计算金额含税总金额
            BigDecimal originAmount = cacheBillJsonObject.getBigDecimal("totalamount").setScale(2, RoundingMode.HALF_UP);
            // The two-decimal HALF_UP value (e.g. 1000.005 becomes 1000.01) is the total that
            // propertyChanged checks every row sum against.
            getPageCache().put("originamount", originAmount.toString());
            getModel().setValue("totaltaxamount", originAmount);

            // 初始化第一个自定义发票金额
            initRow(originAmount);
        } catch (MsgException m) {
            getView().showErrorNotification(m.getErrorMsg());
        } catch (Exception ex) {
            LOG.error("按含税金额拆分异常", ex);
            getView().showErrorNotification(ResManager.loadKDString("按含税金额拆分异常",
                    "CustomAmountSplitDialogPlugin_2", "imc-sim-formplugin"));
        }
    }

    /**
     * The dialog starts with an empty editable first invoice and a locked last row holding the
     * full amount, so the last row absorbs anything the user has not assigned.
     */
    private void initRow(BigDecimal originAmount) {
        getModel().deleteEntryData("entryentity");
        addNewRow(0);
        addLastRow(originAmount, 1);
        updateTipRowSize(2);
    }

    private void addLastRow(BigDecimal originAmount, int index) {
        getModel().createNewEntryRow("entryentity");
        // The display name uses index + 1, so index 1 is shown as invoice 2; jshj is then disabled
        // so only the plugin changes this row.
        getModel().setValue("rowname", String.format(ResManager.loadKDString("自定义发票%1$s:", "CustomAmountSplitDialogPlugin_12", "imc-sim-formplugin"), index + 1), index);
        ViewUtil.setEntryRowEnable(getView(),"jshj", false, index);
        getModel().setValue("jshj", originAmount, index);
    }

    private void addNewRow(int index) {
        getModel().createNewEntryRow("entryentity");
        getModel().setValue("rowname", String.format(ResManager.loadKDString("自定义发票%1$s:", "CustomAmountSplitDialogPlugin_12", "imc-sim-formplugin"), index + 1), index);
    }

    @Override
    public void registerListener(EventObject e) {
        // Toolbar items addrow and delrow go through itemClick; confirm and cancel go through
        // click.
        addClickListeners("cancel", "confirm", "addrow", "delrow");
        addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("addrow".equals(key)) {
            addRow();
        } else if ("delrow".equals(key)) {
            delRow();
        }
    }

    private void delRow() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // With one or two rows nothing is deleted, so at least one editable invoice and the auto
        // row remain.
        if (entryEntity.size() == 1 || entryEntity.size() == 2) {
            return;
        }
        EntryGrid entryGrid = getView().getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请至少选中一行进行删行",
                    "CustomAmountSplitDialogPlugin_4", "imc-sim-formplugin"));
            return;
        }
        // Only the first selected row counts, and the last (auto-calculated) row cannot be
        // removed.
        if (rows[0] == entryEntity.size() - 1) {
            return;
        }
        BigDecimal delJSHJ = ((DynamicObject) entryEntity.get(rows[0])).getBigDecimal("jshj");
        // 删除对应的行
        getModel().deleteEntryRow("entryentity", rows[0]);
        // 如果删除的金额不为0，将删除的金额加到自动计算的金额上
        if (!MathUtils.isZero(delJSHJ)) {
            // The deleted amount moves into the auto row so the total is unchanged; e.g. rows 300,
            // 200, 500 with 200 deleted leave 300 and 700. The addrow flag stops propertyChanged
            // from rebalancing this write.
            BigDecimal add = ((DynamicObject) entryEntity.get(entryEntity.size() - 1)).getBigDecimal("jshj").add(delJSHJ);
            getPageCache().put("addrow","addrow");
            getModel().setValue("jshj",add , entryEntity.size() - 1);
            getPageCache().remove("addrow");
        }
        // 回调中重新执行拆分计算
        getView().addClientCallBack("split", 200);
        // 更新文案中拆分的发票数量
        updateTipRowSize(entryEntity.size() - 1);
        // 更新行名称
        for (int i = 0; i < entryEntity.size() - 1; i++) {
            // Editable rows are renumbered from 1; the auto row keeps its name.
            getModel().setValue("rowname", String.format(ResManager.loadKDString("自定义发票%d:", "CustomAmountSplitDialogPlugin_5", "imc-sim-formplugin"), i + 1), i);
        }
    }

    private void addRow() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");

        // 校验价税合计不为0
        for (DynamicObject dynamicObject : entryEntity) {
            BigDecimal bigDecimal = dynamicObject.getBigDecimal("jshj");
            // Adding is refused while any row, the auto row included, is zero.
            if (MathUtils.isZero(bigDecimal)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("%s价税合计不能为0", "CustomAmountSplitDialogPlugin_6", "imc-sim-formplugin"), dynamicObject.getString("rowname")));
                return;
            }
        }

        int rowSize = entryEntity.size();
        int lastIndex = rowSize - 1;
        BigDecimal lastJSHJ = (BigDecimal) getModel().getValue("jshj", lastIndex);

        // 自动拆分逻辑
        if (rowSize > 1) {
            EntryGrid entryGrid = getView().getControl("entryentity");
            int[] rows = entryGrid.getSelectRows();
            BigDecimal copyJSHJ;
            // 获取拆分的那一行发票金额
            if (rows.length == 0 || rows[0] == lastIndex) {
                // With nothing selected, or the auto row selected, the amount to copy comes from
                // the last editable row.
                copyJSHJ = (BigDecimal) getModel().getValue("jshj", rowSize - 2);
            } else {
                copyJSHJ = (BigDecimal) getModel().getValue("jshj", rows[0]);
            }
            // The amount in lastJSHJ was read before the rebuild, so the auto row keeps its value
            // while a new empty row is placed in front of it.
            rowSize = addRowEmpty(rowSize, lastJSHJ);

            if (copyJSHJ.compareTo(lastJSHJ) < 0) {
                // 新行沿用拆分行的金额，剩余金额留给最后一行
                 getPageCache().put("addrow", "addrow");
                // The copied amount is taken out of the auto row. E.g. total 1000, rows 300 and
                // 700, nothing selected: copy 300 gives 300, 300, 400. If the copy is not below
                // the auto amount (rows 800 and 200), the new row stays empty.
                getModel().setValue("jshj", copyJSHJ, rowSize - 2);
                getModel().setValue("jshj", lastJSHJ.subtract(copyJSHJ), rowSize - 1);
                  getPageCache().remove("addrow");
                // 回调中重新执行拆分计算
                getView().addClientCallBack("split", 200);
            }
        } else {
            rowSize = addRowEmpty(rowSize, lastJSHJ);
        }
        // 添加成功后，自动选中新增的行
        EntryGrid entryGrid1 = getView().getControl("entryentity");
        // After addRowEmpty rowSize is the new row count, so rowSize - 2 is the row just inserted.
        entryGrid1.selectRows(rowSize - 2);
        // 更新拆分文案中显示的发票张数
        updateTipRowSize(entryEntity.size() + 1);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // Every callback this plugin schedules is the "split" callback with a 200 delay, so any
        // callback reruns the split.
        executeSplit();
    }

    /**
     * 添加空行，并将自动计算的行移到最后
     *
     * @param rowSize 当前行数
     * @param lastJSHJ 自动计算行的价税合计
     * @return 添加后的行数
     */
    private int addRowEmpty(int rowSize, BigDecimal lastJSHJ) {
        // Removes the auto row and rebuilds it after a new empty row. E.g. rowSize 3: index 2 is
        // deleted, an empty row goes to index 2, the auto row is re-added at index 3, and 4 is
        // returned.
        getModel().deleteEntryRow("entryentity", rowSize - 1);

        // 新增的空行
        rowSize--;
        getPageCache().put("addrow","addrow");
        addNewRow(rowSize);
        rowSize++;
        // 自动计算的最后一行
        addLastRow(lastJSHJ, rowSize);
        getPageCache().remove("addrow") ;
        return ++rowSize;
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();

        if ("confirm".equals(source.getKey())) {
            String billStr = (String) getPageCache().get("cacheBill");
            String args = (String) getPageCache().get("requestJson");
            JSONObject requestJson = JSON.parseObject(args);

            // A new empty bill object is passed in for the request builder to work with; its
            // invoicetype is read below.
            DynamicObject originBill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");

            // 分票计算
            SplitRequestDTO splitRequestDTO = buildSplitRequestDTOData(billStr, requestJson, originBill);
            // A null result means a row check failed and a tip is already on screen.
            if (splitRequestDTO != null) {
                SplitResponseDTO splitResponseDTO = BillSplitHelper.splitBill(splitRequestDTO);


                // The limit check applies only when the invoice type is not all electronic.
                // Invoice i is matched to row i's name, the first invoice over limitamount stops
                // the confirm, and otherwise the split result is passed on.
                if (!InvoiceUtils.isAllEInvoice(originBill.getString("invoicetype"))) {
                    // 限额判断
                    BigDecimal limitAmount = new BigDecimal((String) getPageCache().get("limitamount"));
                    for (int i = 0; i < splitResponseDTO.getInvoices().size(); i++) {
                        if (splitResponseDTO.getInvoices().get(i).getBigDecimal("invoiceamount").compareTo(limitAmount) > 0) {
                            getView().showTipNotification(String.format(ResManager.loadKDString("%s不含税金额超过设备限额，请调整价税合计",
                                    "CustomAmountSplitDialogPlugin_13", "imc-sim-formplugin"), getModel().getValue("rowname", i)));
                            return;
                        }
                    }
                }

                // 调整明细
                sendSplitDataToCustomView(requestJson, originBill, splitResponseDTO);
            }
        } else if ("cancel".equals(source.getKey())) {
            getView().close();
        }
    }

    /**
     * Rejects an empty grid or any zero row, collects the jshj amounts in row order with the auto
     * row included, and passes them to buildSplitRequestDTO.
     */
    private SplitRequestDTO buildSplitRequestDTOData(String billStr, JSONObject requestJson, DynamicObject originBill) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        if (entryEntity.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("自定义金额拆分至少需要一张自定义发票",
                    "CustomAmountSplitDialogPlugin_8", "imc-sim-formplugin"));
            return null;
        }

        List<BigDecimal> amounts = new ArrayList<>();
        for (DynamicObject dynamicObject : entryEntity) {
            BigDecimal bigDecimal = dynamicObject.getBigDecimal("jshj");
            if (MathUtils.isZero(bigDecimal)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("%s价税合计不能为0",
                        "CustomAmountSplitDialogPlugin_6", "imc-sim-formplugin"), dynamicObject.getString("rowname")));
                return null;
            }
            amounts.add(bigDecimal);
        }
        return buildSplitRequestDTO(billStr, requestJson, originBill, amounts);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 获取选中的行
        EntryGrid entryGrid = getView().getControl("entryentity");
        // The edited row is taken from the grid selection, not from the change event, so nothing
        // happens when no row is selected.
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            return;
        }
        final int editIndex = rows[0];

        // 程序内部赋值时不处理，防止循环触发
        if(!StringUtils.isEmpty(getPageCache().get("addrow"))){
            // Skips changes the plugin made itself while the addrow flag was set, so its own
            // rebalancing does not trigger again.
            return;
        }
        if ("jshj".equals(e.getProperty().getName())) {
            // 获取当前编辑行的价税合计
            BigDecimal editRowJSHJ = (BigDecimal) getModel().getValue("jshj", editIndex);
            // 如果当前行的价税合计为0，则将不含税金额置为0
            if (MathUtils.isZero(editRowJSHJ)) {
                // A zeroed row gets bshje 0 directly; the auto row is not rebalanced and no split
                // is scheduled.
                getModel().setValue("bshje", 0, editIndex);
                return;
            }
            // 从缓存中获取原始价税合计
            BigDecimal originJSHJ = new BigDecimal(getPageCache().get("originamount"));

            // 累计除了自动分票的行外，其他行的价税合计
            BigDecimal addBigDecimal = BigDecimal.ZERO;
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            // Sums all rows except the auto row and the edited row.
            for (int i = 0; i < entryEntity.size() - 1; i++) {
                if (i != editIndex) {
                    addBigDecimal = addBigDecimal.add(((DynamicObject) entryEntity.get(i)).getBigDecimal("jshj"));
                }
            }

            // Over the total, the edited row is reset to zero and the auto row takes the rest.
            // E.g. total 1000 with another row at 300: typing 800 gives 1100, so the row becomes 0
            // and the auto row 700.
            if (addBigDecimal.add(editRowJSHJ).compareTo(originJSHJ) > 0) {
                getView().showTipNotification(String.format(ResManager.loadKDString("%s价税合计超额", "CustomAmountSplitDialogPlugin_14", "imc-sim-formplugin"), getModel().getValue("rowname", editIndex)));
                updateRowJSHJZero(editIndex);
                // 将自动分票的行的价税合计设置为原始价税合计-累计的其他行的价税合计
                getPageCache().put("addrow","addrow");
                getModel().setValue("jshj", originJSHJ.subtract(addBigDecimal), entryEntity.size() - 1);
                  getPageCache().remove("addrow");
                return;
            }

            // 各行金额之和正好等于原始价税合计
            if (editRowJSHJ.add(addBigDecimal).compareTo(originJSHJ) == 0) {
                // With two rows the other sum is zero, so an exact match means this row holds the
                // whole amount. The amount goes back to the auto row and this row is zeroed: 1000
                // and 0 become 0 and 1000.
                if (entryEntity.size() == 2) {
                    // 如果当前编辑的行为原始行，且只有两行
                    if (editRowJSHJ.compareTo(originJSHJ) == 0) {
                        // 将自动分票的行的价税合计重新设置为原价
                        getPageCache().put("addrow","addrow");
                        getModel().setValue("jshj", editRowJSHJ, entryEntity.size() - 1);
                           getPageCache().remove("addrow") ;
                    }
                    updateRowJSHJZero(editIndex);
                } else {
                    // 删除自动拆分的行
                    int lastRowIndex = entryEntity.size() - 1;
                    // With more rows the auto row would be zero, so it is removed and the row
                    // before it is locked as the new last row; e.g. 300, 700 and auto 0 become 300
                    // and a locked 700.
                    getModel().deleteEntryRow("entryentity", lastRowIndex);
                    ViewUtil.setEntryRowEnable(getView(),"jshj", false, lastRowIndex - 1);
                }
                updateTipRowSize(entryEntity.size());
                getView().addClientCallBack("split", 200);
                return;
            }

            getPageCache().put("addrow","addrow");
            // Otherwise the auto row gets the remainder: total 1000, other row 300, edited 200
            // gives 500.
            BigDecimal subtract = originJSHJ.subtract(addBigDecimal.add(editRowJSHJ));
            getModel().setValue("jshj", subtract, entryEntity.size() - 1);
            getPageCache().remove("addrow") ;
            getView().addClientCallBack("split", 200);
        }
    }

    /**
     * 将发票金额填充至界面
     */
    private void executeSplit() {
        // Rebuilds the request from the cached strings, splits it, and writes each invoice's
        // invoiceamount into bshje of the row with the same index. A failed row check leaves every
        // bshje unchanged.
        String billStr = (String) getPageCache().get("cacheBill");
        String args = (String) getPageCache().get("requestJson");
        JSONObject requestJson = JSON.parseObject(args);

        DynamicObject originBill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");

        // 分票计算
        SplitRequestDTO splitRequestDTO = buildSplitRequestDTOData(billStr, requestJson, originBill);
        if (splitRequestDTO != null) {
            SplitResponseDTO splitResponseDTO = BillSplitHelper.splitBill(splitRequestDTO);
            List<DynamicObject> invoices = splitResponseDTO.getInvoices();
            for (int i = 0; i < invoices.size(); i++) {
                getModel().setValue("bshje", invoices.get(i).getBigDecimal("invoiceamount"), i);
            }
        }
    }

    private void updateRowJSHJZero(int editIndex) {
        // Both writes fall under the addrow flag, so zeroing a row does not fire the rebalancing
        // in propertyChanged.
        getPageCache().put("addrow","addrow");
        // 将当前行的价税合计和不含税金额置为0
        getModel().setValue("jshj", 0, editIndex);
        getModel().setValue("bshje", 0, editIndex);
         getPageCache().remove("addrow") ;
    }

    /**
     * The auto row is always the last one, so the same count fills the total-invoices text and the
     * "nth invoice is calculated automatically" text.
     */
    private void updateTipRowSize(int size) {
        // 更新文案中显示的拆分张数
        getModel().setValue("rowsizetitle", String.format(ResManager.loadKDString("共拆分为%d张发票",
                "CustomAmountSplitDialogPlugin_10", "imc-sim-formplugin"), size));
        // 更新最后一行的文案
        getModel().setValue("lasttitle", String.format(ResManager.loadKDString("第%d张发票金额自动计算",
                "CustomAmountSplitDialogPlugin_11", "imc-sim-formplugin"), size));
    }

}
