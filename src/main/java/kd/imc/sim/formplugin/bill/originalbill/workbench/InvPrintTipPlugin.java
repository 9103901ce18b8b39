/*
 * Drives a confirmation dialog for printing paper invoices from the invoice workbench. Invoice
 * groups arrive as custom parameters keyed by invoice type code. Each group is a list of batches,
 * and each batch is a list of invoices. On OK, the first batch of the chosen type is printed on a
 * pool thread and a progress dialog opens. Its close callback drops the printed batch. It then
 * returns the remaining groups to the parent, or, once both types are empty, switches the same
 * page into detail-list printing. The printer list fetched from the invoice component is kept in
 * the page cache, and the last printer used is cached per print type and jqbh.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.constant.ComponentInterfaceTypeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.PrintTypeEnum;
import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.PrintInvoiceDTO;
import kd.imc.sim.common.dto.bill.workbench.WorkbenchPrintInvoiceDTO;
import kd.imc.sim.common.dto.bill.workbench.WorkbenchPrintInvoiceGroupDTO;
import kd.imc.sim.common.helper.PaperPrintHelper;
import kd.imc.sim.formplugin.issuing.paperprint.control.PrintInvoiceControl;

/**
 * 发票工作台，打印提示窗口
 *
 */
public class InvPrintTipPlugin extends AbstractFormPlugin {

    /**
     * Every info call is guarded by isInfoEnabled, so request and response JSON is only serialised
     * when info logging is on.
     */
    private static Log LOGGER = LogFactory.getLog(InvPrintTipPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        // The print-count area stays hidden until dealPrintFinish switches the page into
        // detail-list mode.
        getView().setVisible(Boolean.FALSE, "progressbarap", "printnumflex");
        //获取本批次普票/专票的发票号码
        WorkbenchPrintInvoiceGroupDTO normalPaper = getPrintGroupByInvoiceType(InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode());
        WorkbenchPrintInvoiceGroupDTO specialPaper = getPrintGroupByInvoiceType(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode());
        // With no paper group of either type, no tip or printer list is loaded and the form stays
        // blank.
        if (normalPaper == null && specialPaper == null) {
            return;
        } else if (normalPaper != null && specialPaper != null) {
            // When both types are present, the user picks which type to print first with the
            // invoicetyperadio field.
            this.multiplePrint(normalPaper, specialPaper);
            return;
        }
        //说明只有普票或专票,只需要判空一次
        if (normalPaper != null && !CollectionUtils.isEmpty(normalPaper.getList())) {
            // Only one type is present here, so setInfo is given null for the other group and
            // hides that group's panel.
            this.setInfo(String.format(ResManager.loadKDString("即将打印纸质普票，请确认打印上当前的发票号码为%s。",
                    "InvPrintTipPlugin_0", "imc-sim-formplugin"), this.getInvoiceNo(normalPaper)), normalPaper, null);
        }

        if (specialPaper != null && !CollectionUtils.isEmpty(specialPaper.getList())) {
            this.setInfo(String.format(ResManager.loadKDString("即将打印纸质专票，请确认打印上当前的发票号码为%s。",
                    "InvPrintTipPlugin_1", "imc-sim-formplugin"), this.getInvoiceNo(specialPaper)), null, specialPaper);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Both buttons route to click, which tells them apart by control key.
        Button btnOk = this.getView().getControl("btnok");
        Button btncancel = this.getView().getControl("btncancel");
        btnOk.addClickListener(this);
        btncancel.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btncancel".equals(control.getKey())) {//取消
            // Returns the marker string InvPrintTipCancel so the parent can tell a cancel apart
            // from the map returned by dealPrintFinish.
            getView().returnDataToParent("InvPrintTipCancel");
            this.getView().close();
            return;
        }
        if (!"btnok".equals(control.getKey())) {//确定
            return;
        }
        // A blank page_use_mark means invoice printing. The value detailList is set by
        // dealPrintFinish once both invoice types are finished.
        Object mark = getModel().getValue("page_use_mark");
        if ("detailList".equals(mark)) {//清单打印
            // The detail list arrives as a fastjson JSONArray. It is re-parsed into DTOs through
            // its JSON string.
            JSONArray printGroupJson = (JSONArray) this.getView().getFormShowParameter().getCustomParam("detailInvoiceList");
            if (printGroupJson == null) {
                return;
            }
            // printnum is read as BigDecimal from the model and gives the number of copies printed
            // per detail-list entry.
            int printnum = ((BigDecimal) getModel().getValue("printnum")).intValue();
            // Remembers the copy count for 604800 seconds (7 days) under a key joining org id and
            // user id. dealPrintFinish reads it back to prefill printnum.
            CacheHelper.put("detail_print_num" + RequestContext.get().getOrgId() + RequestContext.get().getUserId(), String.valueOf(printnum), 604800);
            List<WorkbenchPrintInvoiceDTO> detailInvoiceList = JSONArray.parseArray(printGroupJson.toJSONString(), WorkbenchPrintInvoiceDTO.class);
            if (!CollectionUtils.isEmpty(detailInvoiceList)) {
                String printerName = (String) getModel().getValue("printerselect");
                // Print type 1 marks detail-list printing. It selects the detail-list printer
                // cache key and is echoed back by the progress dialog.
                this.syncExecPrint(detailInvoiceList, printerName, "1", printnum);
            }
            return;
        }

        //组装打印报文并发起打印
        if (StringUtils.isBlank(mark)) {
            String invType = (String) getModel().getValue("invoicetyperadio");
            String printerName = (String) getModel().getValue("printerselect");
            // The radio value is an invoice type code, which is also the custom-parameter key of
            // that type's group.
            WorkbenchPrintInvoiceGroupDTO printGroup = this.getPrintGroupByInvoiceType(invType);
            if (null == printGroup || CollectionUtils.isEmpty(printGroup.getList())) {
                this.getView().showTipNotification(ResManager.loadKDString("打印异常,请刷新重试!", "InvPrintTipPlugin_2", "imc-sim-formplugin"));
                return;
            }
            List<List<WorkbenchPrintInvoiceDTO>> printInvoiceList = printGroup.getList();
            // Each click prints only one batch with one copy. Later batches are reached through
            // the progress callback and dealPrintFinish.
            if (printInvoiceList.size() == 1) {//只有一组的时候，直接打印当前一组即可
                this.syncExecPrint(printInvoiceList.get(0), printerName, "0", 1);
            } else if (printInvoiceList.size() > 1) {
                this.syncExecPrint(printInvoiceList.get(0), printerName, "0", 1);
                //设置相关提示信息
                if (!CollectionUtils.isEmpty(printInvoiceList)) {
                    // The tip shows the first number of batch 0, the batch just sent to print, and
                    // hides the type selector for the rest of the run.
                    String tipMsg = String.format(ResManager.loadKDString("本批次发票的票号不连号，请关注打印进度并及时更换发票纸。%1$s即将打印纸质普票，请确认打印上的当前发票号码为%2$s。",
                            "InvPrintTipPlugin_18", "imc-sim-formplugin"), "\n\t", printInvoiceList.get(0).get(0).getInvoiceNo());
                    this.setContinuePrintingInfo(tipMsg, "0");
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // The success dialog opened after printing has closed, so this dialog closes too.
        if ("sim_inv_print_ok_callback".equals(actionId)) {
            this.getView().close();
            return;
        }
        if ("sim_inv_print_progress_callback".equals(actionId)) {
            Map<String, Object> rMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (null == rMap) {
                return;
            }
            // The progress dialog returns printFlag, printType and invType. invType is blank for
            // detail-list printing.
            boolean printFlag = (boolean) rMap.get("printFlag");
            String printType = (String) rMap.get("printType");
            String invType = (String) rMap.get("invType");
            // For invoice printing, the next step is decided in dealPrintFinish whatever printFlag
            // says.
            if ("0".equals(printType)) {
                this.dealPrintFinish(invType, printFlag);
                return;
            }
            if (printFlag && "1".equals(printType)) {//清单打印
                // A successful detail-list print ends the run through the success dialog. Its
                // close callback then closes this form.
                ViewUtil.openDialog(this, null, "sim_inv_print_ok", "sim_inv_print_ok_callback");
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("清单打印失败", "InvPrintTipPlugin_4", "imc-sim-formplugin"));
            }
        }
    }

    private void dealPrintFinish(String invType, boolean printFlag) {
        // Holds this form's custom parameters. Updated group state is written into this map and
        // handed back to the parent below.
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        //移除当前类型已打印的一组，没有剩余时置空
        WorkbenchPrintInvoiceGroupDTO printGroup = this.getPrintGroupByInvoiceType(invType);
        if (printGroup != null) {
            List<List<WorkbenchPrintInvoiceDTO>> list = printGroup.getList();
            //如果不是刚好这一组
            if (!CollectionUtils.isEmpty(list) && list.size() != 1) {
                list.remove(0);
            } else {
                printGroup = null;
            }
        }
        // Stores the remaining group, or null, under the type code, so the parent sees what is
        // left to print.
        map.put(invType, printGroup);

        //获取另外一组打印发票类型，如果都为空代表该打印已经结束
        WorkbenchPrintInvoiceGroupDTO otherPrintGroup = this.getPrintGroupByInvoiceType(invType.equals(InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode()) ?
                InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode() : InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode());

        if (printGroup == null && otherPrintGroup == null) {
            //发票类型已经结束，获取清单
            List<WorkbenchPrintInvoiceDTO> detailInvoiceList = (List<WorkbenchPrintInvoiceDTO>) this.getView().getFormShowParameter().getCustomParam("detailInvoiceList");
            // With no detail list, the run ends here: the success dialog opens if the last batch
            // printed, otherwise an error tip is shown.
            if (CollectionUtils.isEmpty(detailInvoiceList)) {
                if (printFlag) {
                    ViewUtil.openDialog(this, null, "sim_inv_print_ok", "sim_inv_print_ok_callback");
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("发票打印异常", "InvPrintTipPlugin_16", "imc-sim-formplugin"));
                }
                return;
            }
            String tips = ResManager.loadKDString("本批次发票包含清单，是否打印清单？", "InvPrintTipPlugin_5", "imc-sim-formplugin");
            // Switches the page into detail-list mode, so the next OK click takes the detail-list
            // branch of click.
            getModel().setValue("page_use_mark", "detailList");
            getView().setVisible(Boolean.TRUE, "printnumflex");
            String printnum = CacheHelper.get("detail_print_num" + RequestContext.get().getOrgId() + RequestContext.get().getUserId());
            // Only a cached count from an earlier detail-list print prefills the field. Otherwise
            // it keeps its current value.
            if (StringUtils.isNotBlank(printnum)) {
                getModel().setValue("printnum", Integer.parseInt(printnum));
            }
            // Print type 1 makes the printer combo preselect the printer last used for detail
            // lists.
            this.setContinuePrintingInfo(tips, "1");
            return;
        }
        //设置需要传递的打印类型进去,关闭窗口回传需要打印的数据
        this.getView().returnDataToParent(map);
        this.getView().close();
    }

    //说明包含纸质专票、纸质普票
    private void multiplePrint(WorkbenchPrintInvoiceGroupDTO normalPaper, WorkbenchPrintInvoiceGroupDTO specialPaper) {
        //多个类型的时候，设置展示纸票的开始号码,提示文字为固定的，单张发票和多张发票提示文字都为一样
        String tipMsg = ResManager.loadKDString("本批次开票包含纸质专票和纸质普票，请选择先打印的发票类型，并确认打印机上的发票号码和下列发票号一致：",
                "InvPrintTipPlugin_6", "imc-sim-formplugin");
        // The same fixed tip is used whether each group holds one invoice or many.
        this.setInfo(tipMsg, normalPaper, specialPaper);
    }

    private void setInfo(String tipDes, WorkbenchPrintInvoiceGroupDTO normalPaper, WorkbenchPrintInvoiceGroupDTO specialPaper) {
        getModel().setValue("tips_des", tipDes);
        // Normal paper is the default choice. With only special paper, the next block switches to
        // special. If the special number is then blank, the radio is set back to normal.
        getModel().setValue("invoicetyperadio", InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode());
        //全部专票需要隐藏普票
        String normalInvNo = this.getInvoiceNo(normalPaper);
        if (StringUtils.isBlank(normalInvNo)) {
            getView().setVisible(Boolean.FALSE, "normal_invoice_flex");
            getModel().setValue("invoicetyperadio", InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode());
        }
        String specialInvNo = this.getInvoiceNo(specialPaper);
        //全部普票需要隐藏专票
        if (StringUtils.isBlank(specialInvNo)) {
            getView().setVisible(Boolean.FALSE, "special_invoice_flex");
            getModel().setValue("invoicetyperadio", InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode());
        }

        // The count shown is the size of the first batch only, because each OK click prints one
        // batch. A null group shows 0.
        ViewUtil.setLabelViewData(this.getView(), "normal_inv_no", String.format(ResManager.loadKDString("开始号码:%1$s (本次共打印普票%2$s张)", "InvPrintTipPlugin_19", "imc-sim-formplugin"), normalInvNo, null != normalPaper ? normalPaper.getList().get(0).size() : 0));
        ViewUtil.setLabelViewData(this.getView(), "special_inv_no", String.format(ResManager.loadKDString("开始号码:%1$s (本次共打印专票%2$s张)", "InvPrintTipPlugin_20", "imc-sim-formplugin"), specialInvNo, null != specialPaper ? specialPaper.getList().get(0).size() : 0));

        // The printer list comes from the page cache when present, otherwise from the invoice
        // component. Print type 0 preselects the invoice printer.
        JSONObject json = this.getPrintMachineFromServer();
        this.setPrintMachine(json, "0");
    }

    private String getInvoiceNo(WorkbenchPrintInvoiceGroupDTO invoiceDTO) {
        if (null == invoiceDTO) {
            return "";
        }
        // Reads the first invoice of the first batch, so a non-null group is expected to hold at
        // least one non-empty batch.
        String firstNo = invoiceDTO.getList().get(0).get(0).getInvoiceNo();
        return StringUtils.isBlank(firstNo) ? "" : firstNo;
    }

    /**
     * 设置继续打印信息
     */
    private void setContinuePrintingInfo(String tips, String printType) {
        this.getModel().setValue("tips_des", tips);
        // Refreshes the printer combo for the new print type, because the cached printer name
        // differs between invoice and detail-list printing.
        JSONObject printMachineJson = this.getPrintMachineFromServer();
        if (null != printMachineJson) {
            this.setPrintMachine(printMachineJson, printType);
            //发票类型只需要使用一个字段
            this.getView().setVisible(Boolean.FALSE, "invoicetypeflex");
        }
    }

    private void setPrintMachine(JSONObject json, String printType) {
        // The component response nests the printer array printers and the default_printer name
        // inside its sjd object.
        JSONObject machineObj = json.getJSONObject("sjd");
        //打印机列表
        JSONArray otherPrintMachine = machineObj.getJSONArray("printers");
        //获取预设的打印机
        String cachePrintNameKey = PrintInvoiceControl.getPrinterNameCacheKey(
                "0".equals(printType) ? PrintTypeEnum.INVOICE_PRINT.getType() : PrintTypeEnum.QD_PRINT.getType(),
                (String) this.getView().getFormShowParameter().getCustomParam("jqbh"));
        // PrintInvoiceControl.getPrintName resolves the preselected printer from the component
        // default, the cached name and the available printers.
        String defaultMachine = PrintInvoiceControl.getPrintName(machineObj.getString("default_printer"),
                CacheHelper.get(cachePrintNameKey), otherPrintMachine);

        //构造打印机下拉备选设置到页面控件
        List<ComboItem> data = Lists.newArrayList();
        if (!otherPrintMachine.isEmpty()) {
            for (Object o : otherPrintMachine) {
                // Each printer entry is parsed from its string form. Its name serves as caption,
                // value and image key.
                String machineName = JSONObject.parseObject(o.toString()).getString("name");
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(machineName));
                item.setValue(machineName);
                item.setImageKey(machineName);
                data.add(item);
            }
        }
        ComboEdit comboEdit = this.getView().getControl("printerselect");
        comboEdit.setComboItems(data);
        //设置默认值
        defaultMachine = StringUtils.isBlank(defaultMachine) && !data.isEmpty() ? data.get(0).getValue() : defaultMachine;
        this.getModel().setValue("printerselect", defaultMachine);
    }

    /**
     * 获取打印机列表信息
     */
    private JSONObject getPrintMachineFromServer() {
        // Keyed by page id, so repeated prompts on the same page make only one component call.
        String cacheStr = this.getPageCache().get(this.getView().getPageId() + "machine");
        if (StringUtils.isNotBlank(cacheStr)) {
            return JSON.parseObject(cacheStr);
        }
        //发票组件地址
        String remoteUrl = ComponentServiceHelper.getComponentRequestUrl(
                (String) this.getView().getFormShowParameter().getCustomParam("jqbh"));
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("开票工作台获取发票打印机列表请求URL：%s", remoteUrl));
        }

        //构造请求体
        JSONObject reqData = new JSONObject();
        // The request body carries the GETPRINTINFO czlx value and an empty hxbzdh.
        reqData.put("czlx", ComponentInterfaceTypeEnum.GETPRINTINFO.getCzlx());
        reqData.put("hxbzdh", "");

        //调用组件接口获取响应
        JSONObject json = ComponentServiceHelper.doPost(remoteUrl, reqData.toJSONString());
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("获取的发票打印机信息是：%s", json.toJSONString()));
        }
        //成功时缓存打印机信息
        String errCode = json.getString("errcode");
        // Only a success errcode is cached and returned. Any other code raises KDBizException with
        // the response description, which aborts the calling event.
        if (ErrorType.SUCCESS.getCode().equals(errCode)) {
            this.getPageCache().put(this.getView().getPageId() + "machine", json.toJSONString());
            return json;
        }
        throw new KDBizException(String.format(
                ResManager.loadKDString("获取打印机信息异常：%s", "InvPrintTipPlugin_11", "imc-sim-formplugin"), json.getString("description")));
    }

    /**
     * 这里对打印操作进行独立线程处理，因为该方法会阻塞整个页面的渲染
     * 因此，我们需要对打印这个过程进行独立处理，否则进行打印操作时候，
     * 页面会一直没有响应，直到打印完成或超时才给出页面相应。
     */
    private void syncExecPrint(List<WorkbenchPrintInvoiceDTO> printInvoiceList, String printerName, String printType, int printnum) {
        // With nothing to print, neither the worker thread nor the progress dialog is started.
        if (CollectionUtils.isEmpty(printInvoiceList)) {
            return;
        }
        // The trace id is captured on the request thread and set inside the worker, so logs from
        // both threads share it.
        String traceId = RequestContext.get().getTraceId();
        // executeOnce hands the work to a pool thread. This method returns straight away and opens
        // the progress dialog below while printing continues.
        ThreadPools.executeOnce("syncExecPrint", () -> {
            RequestContext.get().setTraceId(traceId);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("异步执行发票打印");
            }
            try {
                JSONObject cacheObj = new JSONObject();
                for (int i = 0; i < printInvoiceList.size(); i++) {
                    WorkbenchPrintInvoiceDTO workbenchPrintInvoiceDTO = printInvoiceList.get(i);
                    PrintInvoiceDTO printInvoice = this.convertWorkbench2Print(workbenchPrintInvoiceDTO, printType, printerName);
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("调用发票打印机请求报文是：%s", JSON.toJSONString(printInvoice)));
                    }

                    // The printer name is cached for 2592000 seconds (30 days), keyed by print
                    // type and the invoice's jqbh, so setPrintMachine can preselect it next time.
                    CacheHelper.put(PrintInvoiceControl.getPrinterNameCacheKey(
                            "0".equals(printType) ? PrintTypeEnum.INVOICE_PRINT.getType() : PrintTypeEnum.QD_PRINT.getType(), printInvoice.getJqbh()), printerName, 2592000);

                    // Invoice printing passes one copy. Detail-list printing repeats each entry
                    // printnum times.
                    for (int printIndex = 0; printIndex < printnum; printIndex++) {
                        ComponentResponse<String> componentResponse = PaperPrintHelper.printInvoice(printInvoice, printInvoice.getJqbh());
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info(String.format("调用发票打印机返回结果是：%s", JSON.toJSONString(componentResponse)));
                        }
                        // A failed print throws and is caught below. This stops all remaining
                        // invoices and copies, and the progress record is not updated for the
                        // failed one.
                        if (!componentResponse.isSucess()) {
                            if (LOGGER.isInfoEnabled()) {
                                LOGGER.info(String.format("调用发票打印发生异常：%s", JSON.toJSONString(componentResponse)));
                            }
                            throw new KDBizException(ResManager.loadKDString("发票打印异常", "InvPrintTipPlugin_16", "imc-sim-formplugin"));
                        } else {
                            // After each successful copy, the sim_vatinvoice record is loaded by
                            // id and its printflag is set to 1.
                            DynamicObject invObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id".concat(",").concat("printflag"), new QFilter("id", "=", Long.valueOf(workbenchPrintInvoiceDTO.getId())).toArray());
                            if (null != invObj) {
                                invObj.set("printflag", "1");
                                ImcSaveServiceHelper.update(invObj);
                            }
                        }

                        // The progress record is 1-based. Printing the second of five invoices
                        // writes currentInv 2 and totalInv 5, together with its code and number.
                        int currentInv = i + 1;
                        cacheObj.put("totalInv", printInvoiceList.size());
                        cacheObj.put("currentInv", currentInv);
                        cacheObj.put("invoiceCode", printInvoice.getFpdm());
                        cacheObj.put("invoiceNo", printInvoice.getFphm());

                        // Kept for 1800 seconds under the page id plus _PAGE_CACHE_KEY. It is
                        // rewritten after every copy.
                        CacheHelper.put(this.getView().getPageId() + "_PAGE_CACHE_KEY", cacheObj.toJSONString(), 1800);
                    }
                }
            } catch (Exception e) {
                // Errors are only logged, because the request thread has already moved on and no
                // caller is waiting for this lambda.
                if (LOGGER.isErrorEnabled()) {
                    LOGGER.error(String.format("执行发票异步打印异常：%s", e.getMessage()));
                }
            }
        });
        // These values are read on the request thread right after scheduling, before the worker
        // has finished.
        String mark = (String) getModel().getValue("page_use_mark");
        String invType = (String) getModel().getValue("invoicetyperadio");
        Map<String, Object> param = new HashMap<>(2);
        param.put("printType", printType);
        // invType is blank for detail lists. closedCallBack routes on printType alone, so the
        // blank value is not used there.
        param.put("invType", "detailList".equals(mark) ? "" : invType);
        // The progress dialog receives printType and invType. Its return map is handled in
        // closedCallBack under sim_inv_print_progress_callback.
        ViewUtil.openDialog(this, param, "sim_inv_print_progress", "sim_inv_print_progress_callback");
    }


    /**
     * Builds the component print request for one invoice. kpzl is derived through
     * InvoiceType.getTypeCodeHx from the DTO's invoice type, and ylbz is always 0.
     */
    private PrintInvoiceDTO convertWorkbench2Print(WorkbenchPrintInvoiceDTO workbenchPrintInvoiceDTO, String printType, String printerName) {
        PrintInvoiceDTO printInvoiceDTO = new PrintInvoiceDTO();
        printInvoiceDTO.setFpdm(workbenchPrintInvoiceDTO.getInvoiceCode());
        printInvoiceDTO.setFphm(workbenchPrintInvoiceDTO.getInvoiceNo());
        printInvoiceDTO.setJqbh(workbenchPrintInvoiceDTO.getJqbh());
        printInvoiceDTO.setKpzl(InvoiceType.getTypeCodeHx(workbenchPrintInvoiceDTO.getInvoiceType()));
        printInvoiceDTO.setPrint_type(printType);
        printInvoiceDTO.setPrinter_name(printerName);
        printInvoiceDTO.setYlbz("0");
        return printInvoiceDTO;
    }

    private WorkbenchPrintInvoiceGroupDTO getPrintGroupByInvoiceType(String invoiceType) {
        // The group is read from the type-code custom parameter as a JSONObject and converted to a
        // DTO through its JSON string. A missing parameter returns null.
        JSONObject printGroupJson = (JSONObject) this.getView().getFormShowParameter().getCustomParam(invoiceType);
        return printGroupJson == null ? null :
                JSONObject.parseObject(printGroupJson.toJSONString(), WorkbenchPrintInvoiceGroupDTO.class);
    }

}
