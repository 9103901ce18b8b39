/*
 * Fills the buyer part of the invoicing page from a buyer's scanned title record. It refuses a
 * record whose status is "1", and derives the buyer property from whether a tax number was given.
 */
package kd.imc.sim.formplugin.issuing.control;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 扫码开票：购方扫码填写的抬头（sim_scan_invoice）带到开票页面
 */
public final class CreateInvoiceScanControl {

    /**
     * Each name is read from the scan record and written to the page model under the same key.
     */
    private static final String[] TITLE_FIELDS = {"buyername", "buyertaxno", "buyeraddr", "buyerbank", "buyerphone", "buyeremail"};

    private CreateInvoiceScanControl() {
    }

    public static void initScanInvoice(String scanPk, AbstractFormPlugin plugin, IFormView view) {
        // scanPk must be numeric text, because Long.valueOf throws otherwise.
        DynamicObject scan = BusinessDataServiceHelper.loadSingle(Long.valueOf(scanPk), "sim_scan_invoice");
        if ("1".equals(scan.getString("status"))) {
            throw new KDBizException(ResManager.loadKDString("该扫码抬头已开票", "CreateInvoiceScanControl_0", "imc-sim-formplugin",
                    new Object[0]));
        }
        for (String field : TITLE_FIELDS) {
            view.getModel().setValue(field, scan.get(field));
        }
        // 无税号为个人
        view.getModel().setValue("buyerproperty", StringUtils.isBlank(scan.getString("buyertaxno")) ? "1" : "0");
    }
}
