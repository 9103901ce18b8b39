/*
 * Small helpers for paper printing. They map a print page type to its invoice entity, build the
 * cache key for the chosen printer, and pick the printer to use from the cached and default names.
 */
package kd.imc.sim.formplugin.issuing.paperprint.control;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.constant.PrintTypeEnum;

/**
 * 纸票打印：打印页面对应的发票单据、打印机缓存
 */
public final class PrintInvoiceControl {

    private PrintInvoiceControl() {
    }

    /**
     * 打印（作废）页面类型对应的发票单据：机动车发票为 sim_vatinvoice_vehicles，其余为 sim_vatinvoice
     */
    public static String getFormId(String type) {
        // Every type other than vehicle printing, including null, maps to sim_vatinvoice.
        return PrintTypeEnum.VEHICLE_PRINT.getType().equals(type) ? "sim_vatinvoice_vehicles" : "sim_vatinvoice";
    }

    /**
     * 按打印类型、设备编号缓存上次选择的打印机的键
     */
    public static String getPrinterNameCacheKey(String printType, String jqbh) {
        // A null device number becomes empty text, giving a key that ends in an underscore.
        return "imc_sim_printer_name_" + printType + "_" + StringUtils.defaultString(jqbh);
    }

    /**
     * 选用的打印机：缓存的打印机仍在打印机列表中时用它，否则用组件的默认打印机
     *
     * @param printers 组件返回的打印机列表（[{name}]）
     */
    public static String getPrintName(String defaultPrinter, String cachedPrinter, JSONArray printers) {
        if (StringUtils.isNotBlank(cachedPrinter) && printers != null) {
            for (Object printer : printers) {
                // Each list element is parsed again from its string form and compared by exact
                // name. A blank cached name or a null list falls back to the default.
                if (cachedPrinter.equals(JSONObject.parseObject(printer.toString()).getString("name"))) {
                    return cachedPrinter;
                }
            }
        }
        return defaultPrinter;
    }
}
