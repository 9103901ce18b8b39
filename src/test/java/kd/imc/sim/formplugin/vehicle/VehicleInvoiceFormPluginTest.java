/*
 * Fills the vehicle invoice form through scripted UI steps and tries to issue it. The checks cover
 * validation messages, the computed tax and the uppercase amount text, the invoice code and number
 * shown after issue, and the stored record. One test uses invoice type 005 and another uses 03xdp,
 * which is filled from a vehicle looked up by its identification code.
 */
package kd.imc.sim.formplugin.vehicle;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class VehicleInvoiceFormPluginTest {

    @Test
    void issuesAPaperVehicleInvoiceFromTheForm() {
        // The first openinvoice runs before any buyer is chosen and must be refused. After the
        // buyer callback and the vehicle fields are set, the second attempt issues. The queue has
        // already issued vehicle_001, and this form's invoice gets 00000002.
        String out = HostRunner.runScript("seed vehicle/seed.json\ncontext org=100 user=1\n"
                + "mq sim_issue_vehicle_invoice [\"vehicle_001\"]\nopen sim_vatinvoice_vehicles\n"
                + "set invoicetype 005\nset issuetype 0\nclick vehicletype\ncallback bdm_vehicle_info [710]\ndo openinvoice\n"
                + "click buyername\ncallback close_call_back_buyer_name [720]\nset certificatenum WCB0000009\nset enginenum EN0009\n"
                + "set vehicleidcode LGXC16DF0R0000009\nset totalamount 113000.00\nshow\ndo openinvoice\n"
                + "dump sim_vatinvoice_vehicles invoiceno,issuestatus,totaltax\n");
        assertTrue(out.contains("openinvoice: not done: 购买方名称不能为空"), out);
        // 13000.00 equals 113000 / 1.13 × 0.13, the split of the total at a 13% rate.
        assertTrue(out.contains("totaltax = 13000.00"), out);
        assertTrue(out.contains("totalamountap: text=壹拾壹万叁仟圆整"), out);
        assertTrue(out.contains("invoicecodeap: text=012905400549\n  invoicenoap: text=00000002"), out);
        assertTrue(out.contains("callback=callback_sim_invoice_print_confirm"), out);
        assertTrue(out.contains("\"invoiceno\":\"00000002\",\"issuestatus\":\"0\",\"totaltax\":13000.00}"), out);
    }

    @Test
    void fillsAnAllElectronicVehicleFromTheVehicleItWasInvoicedAs() {
        // The first lookup uses a code that matches no vehicle and fails. The second finds the
        // vehicle and fills fields such as brandmodel.
        String out = HostRunner.runScript("seed vehicle/seed.json\ncontext org=100 user=1\n"
                + "mq sim_issue_vehicle_invoice [\"vehicle_001\"]\nopen sim_vatinvoice_vehicles\nset invoicetype 03xdp\nset issuetype 0\n"
                + "item queryvehicleidcode\ncallback sim_fill_vihicle_code \"LGXC16DF0R0000099\"\n"
                + "callback sim_fill_vihicle_code \"LGXC16DF0R0000001\"\nclick buyername\ncallback close_call_back_buyer_name [720]\n"
                + "set totalamount 226000.00\ndo openinvoice\ndump sim_vatinvoice_vehicles invoicetype,invoiceno,brandmodel\n");
        assertTrue(out.contains("查询车辆信息失败:未查询到车辆识别代号LGXC16DF0R0000099的车辆信息"), out);
        assertTrue(out.contains("success: 开票成功"), out);
        // The all-electronic number has 20 digits, unlike the 8-digit number of the type 005
        // invoice.
        assertTrue(out.contains("\"invoicetype\":\"03xdp\",\"invoiceno\":\"26000000000000000001\",\"brandmodel\":\"比亚迪汉EV\"}"), out);
    }

    @Test
    void takesTheTotalBeforeTheTaxRate() {
        // Here the total is entered before any rate is set, so tax stays 0.00 and the whole
        // 113000.00 is the amount. Setting the rate afterwards splits the stored total again.
        String out = HostRunner.runScript("seed vehicle/seed.json\ncontext org=100 user=1\nopen sim_vatinvoice_vehicles\n"
                + "set invoicetype 005\nset totalamount 113000.00\nshow\nclick vehicletype\ncallback bdm_vehicle_info [710]\n"
                + "do openinvoice\nset taxrate 0.03\nshow\n");
        assertTrue(out.contains("totaltax = 0.00\n  invoiceamount = 113000.00"), out);
        assertTrue(out.contains("openinvoice: not done: 购买方名称不能为空"), out);
        // Worked numbers: 113000 / 1.03 = 109708.74, and 113000 − 109708.74 = 3291.26.
        assertTrue(out.contains("totaltax = 3291.26\n  invoiceamount = 109708.74"), out);
    }
}
