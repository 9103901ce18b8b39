/*
 * Exercises the equipment pages under organisation 100 and user 1. The home page chart counts
 * devices per organisation in the tree. The stock page refreshes one device's stock through its
 * number link, and a second test refreshes every device at once. Each test starts the host from
 * the same seed, so the runs share no state.
 */
package kd.imc.sim.formplugin.home;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class EquipmentStockPluginTest {

    /**
     * Prepended to every script so each run starts with the same data and with organisation 100
     * and user 1 as the context.
     */
    private static final String SEED = "seed home/seed.json\ncontext org=100 user=1\n";

    @Test
    void homePageCountsDevicesOfTheOrganisationTreeAndAsksTheirState() {
        String out = HostRunner.runScript(SEED + "open sim_home_equipment\nshow\n");
        // Labels and counts are positional: 深圳门店 has 2 devices, 华南总部 has 1 and 广州门店 has 0.
        assertTrue(out.contains("expchart: chart [深圳门店, 华南总部, 广州门店] 设备数量=[2, 1, 0]"), out);
        assertTrue(out.contains("entryentity: 3 rows"), out);
    }

    @Test
    void refreshesStockFromTheDeviceButNotForADisabledOne() {
        // Row 2 is refreshed first and refused because its device is disabled. Row 0 is refreshed
        // next and succeeds. The page is then shown again and the stock table dumped.
        String out = HostRunner.runScript(SEED + "open sim_equipment_stock\nshow\nlink equipmentno 2\nlink equipmentno 0\nshow\n"
                + "dump bdm_stock_manage equipmentno,einvoicestock,invoicestock\n");
        // Before any refresh, the electronic stock of device ...001 is still empty on the page.
        assertTrue(out.contains("\"equipmentno\":\"499000000001\",\"epname\":\"华南总部\",\"equipmenttype\":\"0\",\"einvoicestock\":\"\","
                + "\"especialinvoicestock\":\"\",\"invoicestock\":\"3\""), out);
        // The order matters: the disabled-device error comes first, and only the next link, on row
        // 0, reports success.
        assertTrue(out.contains("error: KDBizException: 设备：499000000003已被禁用\n> link equipmentno 0\nsuccess: 刷新成功"), out);
        assertTrue(out.contains("\"equipmentno\":\"499000000001\",\"epname\":\"华南总部\",\"equipmenttype\":\"0\",\"einvoicestock\":\"50\""), out);
        // Only the refreshed device's stock record gains figures. Record 501 has no stock fields
        // at all.
        assertTrue(out.contains("{\"id\":500,\"equipmentno\":\"499000000001\",\"einvoicestock\":50,\"invoicestock\":50}\n"
                + "  {\"id\":501,\"equipmentno\":\"499000000002\"}"), out);
    }

    /** Refresh all asks every device for its stock; the page shows the new figures. */
    @Test
    void refreshAllShowsTheNewStock() {
        // No link is clicked here, so only the refresh-all button can have filled the stock shown.
        String out = HostRunner.runScript(SEED + "open sim_equipment_stock\nclick refreshall\nshow\n");
        assertTrue(out.contains("1 {\"seq\":2,\"equipmentno\":\"499000000002\",\"epname\":\"深圳门店\",\"equipmenttype\":\"0\",\"einvoicestock\":\"50\","
                + "\"especialinvoicestock\":\"50\",\"invoicestock\":\"50\""), out);
    }
}
