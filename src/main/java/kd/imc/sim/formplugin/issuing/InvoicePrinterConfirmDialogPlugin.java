/*
 * Dialog that lets the user pick the printer for one invoice. On opening it shows the invoice
 * code, number and type from the custom parameters and looks up a component URL for the machine
 * number "jqbh". It asks that component for its printers with a GETPRINTINFO request and fills the
 * dropdown, preselecting a cached or default printer. On OK it caches the chosen printer name per
 * machine number and returns a PrintInvoiceDTO to the parent. The page cache carries jqbh from
 * opening to the click.
 */
package kd.imc.sim.formplugin.issuing;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableList;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ComponentInterfaceTypeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.PrintTypeEnum;
import kd.imc.bdm.common.dto.ComponentRequest;
import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.PrintInvoiceDTO;
import kd.imc.sim.common.dto.PrinterInfoDTO;
import kd.imc.sim.formplugin.issuing.paperprint.control.PrintInvoiceControl;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 选择打印机dialog的动态表单插件
 */
public class InvoicePrinterConfirmDialogPlugin extends AbstractFormPlugin {

  private static final String PAGE_KEY_PRINTERSELECT = "printerselect";
  private static final String PAGE_KEY_INVOICETYPENAME = "invoicetypename";
  private static final String PAGE_KEY_CHECKPRINTREVIEW = "checkprintreview";
  private static final Log LOG = LogFactory.getLog(InvoicePrinterConfirmDialogPlugin.class);

  @Override
  public void registerListener(EventObject e) {
    // btnok is the only control registered here, so click treats every event it receives as
    // confirmation.
    this.addClickListeners("btnok");
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    // 获取传入参数
    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
    Map<String, Object> customParams = formShowParameter.getCustomParams();
    // 获取传入参数，根据传入参数获取相关打印机
    if (customParams != null) {
      // 将页面需要的数据从参数中提取出来
      String equipmentNo =
          ObjectUtils.defaultIfNull(customParams.get("jqbh"), StringUtils.EMPTY).toString();
      String terminalNo =
          ObjectUtils.defaultIfNull(customParams.get("terminalno"), StringUtils.EMPTY).toString();
      // Kept in the page cache because click reads the machine number from there, not from the
      // custom parameters.
      this.getPageCache().put("jqbh", equipmentNo);
      // 将发票数据展示到页面中
      ImmutableList.of("invoicecode", "invoiceno", "invoicetype").asList()
          .forEach(item -> this.getModel().setValue(item, customParams.get(item)));
      // A null invoicetype is looked up as an empty string rather than passed as null.
      this.getModel()
          .setValue(PAGE_KEY_INVOICETYPENAME,
              InvoiceType.getInvoiceDescription(getModel().getValue("invoicetype") == null ? ""
                  : getModel().getValue("invoicetype").toString()));
      String url;
      // 根据机器编号获取组件请求地址
      try {
        // If the URL lookup throws KDBizException, a tip is shown and the dropdown stays empty.
        url = ComponentServiceHelper.getComponentRequestUrl(equipmentNo);
      } catch (KDBizException e1) {
        this.getView().showTipNotification(e1.getMessage(), 3000);
        return;
      }

      // An empty URL skips the printer query silently, leaving the user with no choices.
      if (StringUtils.isNotEmpty(url)) {
        // 查询打印机名称列表
        ComponentResponse<PrinterInfoDTO> componentResponse = ComponentServiceHelper.doPost(url,
            JSON.toJSONString(
                new ComponentRequest(ComponentInterfaceTypeEnum.GETPRINTINFO.getCzlx(), null, null, terminalNo)),
            PrinterInfoDTO.class);
        // 根据返回结果数据与默认打印机名称列表回显至页面
        if (componentResponse.isSucess() && componentResponse.getResponse() != null) {
          PrinterInfoDTO printerInfoDTO = componentResponse.getResponse();
          // The dropdown is filled only when both the printer list and a default printer are
          // present; without a default, no printers are offered at all.
          if (printerInfoDTO != null && printerInfoDTO.getPrinters() != null
              && printerInfoDTO.getDefault_printer() != null) {
            if (LOG.isInfoEnabled()) {
              LOG.info("print_size: " + printerInfoDTO.getPrinters().size());
              LOG.info("print_default: " + printerInfoDTO.getDefault_printer());

            }
            bindPrinterSelect(printerInfoDTO);
          }
        }
      }
    }
  }

  /**
   * 关联打印机下拉框
   *
   * @param printerInfoDTO 组件返回的打印机信息
   */
  private void bindPrinterSelect(PrinterInfoDTO printerInfoDTO) {
    // Each printer name is used as both key and caption, so duplicate names collapse into one
    // option.
    HashMap<String, String> map = new HashMap<>();
    printerInfoDTO.getPrinters().forEach(element -> {
      String s = map.put(element.get("name"), element.get("name"));
    });

    ViewUtil.setDropDownViewData(this, "printerselect", map);
    // 缓存中存在该机器上次选择的打印机，则默认选中该打印机，否则使用组件返回的默认打印机
    String jqbh = (String) ObjectUtils
        .defaultIfNull(getView().getFormShowParameter().getCustomParam("jqbh"), StringUtils.EMPTY);
    // The cached choice wins over the component's default, which is used only when the cache
    // returns null. With "P2" cached and "P1" as default, P2 is preselected.
    String defaultPrinterName = StringUtils.defaultString(
        CacheHelper.get(PrintInvoiceControl.getPrinterNameCacheKey(PrintTypeEnum.INVOICE_PRINT.getType(), jqbh)),
        printerInfoDTO.getDefault_printer());
    // If the chosen name is no longer in the list, nothing is preselected; there is no fall back
    // to the component default. For example, a cached "P2" that the component no longer reports
    // leaves the dropdown unselected even if "P1" is listed.
    if (StringUtils.isNotEmpty(defaultPrinterName) && map.containsKey(defaultPrinterName)) {
      this.getView().getModel().setValue(PAGE_KEY_PRINTERSELECT,
          defaultPrinterName);
    }

  }

  @Override
  public void click(final EventObject evt) {
    Object printMachine = this.getModel().getValue(PAGE_KEY_PRINTERSELECT);
    if (printMachine == null) {
      this.getView().showTipNotification(
          ResManager.loadKDString("打印机不能为空", "InvoicePrinterConfirmDialogPlugin_0",
              "imc-sim-formplugin"));
      return;
    }
    // 按机器编号缓存最终选择的打印机
    CacheHelper.put(
        PrintInvoiceControl.getPrinterNameCacheKey(PrintTypeEnum.INVOICE_PRINT.getType(), this.getPageCache().get("jqbh")),
        printMachine.toString(), 60 * 60 * 24 * 30);
    // 创建返回参数实例并设置入参
    PrintInvoiceDTO printInvoiceDTO = new PrintInvoiceDTO();
    printInvoiceDTO.setFpdm(this.getModel().getValue("invoicecode").toString());
    printInvoiceDTO.setFphm(this.getModel().getValue("invoiceno").toString());
    // 发票种类转换为红信使用
    printInvoiceDTO.setKpzl(InvoiceType.getTypeCodeHx(this.getModel().getValue("invoicetype").toString()));
    printInvoiceDTO.setPrint_type("0");
    // The checkbox value is stringified first, and Boolean.valueOf is true only for "true"
    // ignoring case. So a null value becomes "null" and ylbz becomes "0".
    Boolean previewFlag =
        Boolean.valueOf(String.valueOf(this.getModel().getValue(PAGE_KEY_CHECKPRINTREVIEW)));
    printInvoiceDTO.setYlbz(previewFlag ? "1" : "0");
    printInvoiceDTO
        .setPrinter_name(ObjectUtils.defaultIfNull(this.getModel().getValue("printerselect"), "").toString());
    // The machine number comes from the page cache written in afterCreateNewData, matching the key
    // used for the printer cache.
    printInvoiceDTO.setJqbh(this.getPageCache().get("jqbh"));
    this.getView().returnDataToParent(printInvoiceDTO);
    this.getView().close();
  }
}
