/*
 * Synchronises bills from an external Opera database into bill-center entities over plain JDBC,
 * using the dburl, dbuser and dbpassword of the system config row passed as frontSystemObject.
 * dealGetOperaBillNoMethod collects the bill numbers that match the conditions.
 * dealCreateDBConnMethod syncs one bill on its own connection: it skips bills with lines that have
 * left the unpushed state, and otherwise rebuilds the header and lines from opera_folio and
 * opera_folio_item before saving. dealSaveInterfaceLogMethod records the outcome counts. Failures
 * are logged and collected rather than thrown.
 */
package kd.imc.sim.billcenter.sys;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;

/**
 * Opera（酒店前台系统）账单同步：连接外部账单系统配置的数据库，读取账单（opera_folio）及其明细（opera_folio_item），
 * 生成账单中心的账单（sim_isomerism_bill_data），同步结果记入接口日志（sim_bill_interface_log）。
 * 查询条件数组依次为：账单号、手机号、团队码、开始日期、结束日期（yyyy-MM-dd）。
 */
public class OperaCommonLogicService {

    private static final Log LOGGER = LogFactory.getLog(OperaCommonLogicService.class);
    private static final String BILL = "sim_isomerism_bill_data";
    /**
     * Name of the line collection inside the bill entity, read with getDynamicObjectCollection.
     */
    private static final String ITEM = "sim_isomerism_item_data";

    /**
     * 按条件查询Opera的账单号
     */
    public void dealGetOperaBillNoMethod(DynamicObject frontSystemObject, String[] paramArray, Set<String> billNoSet) {
        // The date range is always applied; the other conditions narrow the query only when they
        // are set.
        StringBuilder sql = new StringBuilder("select bill_no from opera_folio where business_date >= ? and business_date <= ?");
        // left(…,10) cuts a longer date-time string down to its first ten characters, the
        // yyyy-MM-dd part; paramArray needs at least five entries or indexing fails.
        List<Object> params = new ArrayList<>(Arrays.asList(StringUtils.left(paramArray[3], 10), StringUtils.left(paramArray[4], 10)));
        String[] columns = {"bill_no", "phone", "block_code"};
        // columns[i] pairs with paramArray[i], so the first three conditions must stay in bill
        // number, phone, team code order; column names come from this fixed array, and only the
        // values are bound as parameters.
        for (int i = 0; i < columns.length; i++) {
            if (StringUtils.isNotBlank(paramArray[i])) {
                sql.append(" and ").append(columns[i]).append(" = ?");
                params.add(paramArray[i]);
            }
        }
        try (Connection conn = connect(frontSystemObject);
             PreparedStatement ps = prepare(conn, sql.toString(), params.toArray());
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Results go into the caller's set, so numbers already in it are merged without
                // duplicates.
                billNoSet.add(rs.getString(1));
            }
        } catch (SQLException e) {
            // On an SQL failure the set keeps whatever was added before the error, and nothing is
            // thrown.
            LOGGER.error("读取Opera账单号失败：" + frontSystemObject.getString("number"), e);
        }
    }

    /**
     * 连接Opera数据库读取账单及明细，生成账单中心的账单；已有且已推送开票的账单不再覆盖
     */
    public void dealCreateDBConnMethod(DynamicObject frontSystemObject, String[] conditionArray, List<Object> successMsgList,
            List<Object> errorMsgList) {
        // Only the bill number at position 0 is used here.
        String billNo = conditionArray[0];
        String systemCode = frontSystemObject.getString("number");
        try (Connection conn = connect(frontSystemObject)) {
            DynamicObject exist = QueryServiceHelper.queryOne(BILL, "id",
                    new QFilter("billno", "=", billNo).and("system_code", "=", systemCode).toArray());
            DynamicObject bill;
            if (exist == null) {
                bill = BusinessDataServiceHelper.newDynamicObject(BILL);
            } else {
                bill = BusinessDataServiceHelper.loadSingle(exist.get("id"), BILL);
                // -1 marks a line that has not been pushed; a single line with any other status
                // blocks the whole resync, so bills already pushed for invoicing are not
                // overwritten.
                for (DynamicObject item : bill.getDynamicObjectCollection(ITEM)) {
                    if (!"-1".equals(item.getString("rowpushstatus"))) {
                        errorMsgList.add(String.format(ResManager.loadKDString("账单%s已推送开票，不再同步", "OperaCommonLogicService_0",
                                "imc-sim-formplugin", new Object[0]), billNo));
                        return;
                    }
                }
            }
            // The header and lines are both filled before the single save, so a failure inside
            // fillBill saves nothing.
            fillBill(conn, bill, billNo, systemCode);
            ImcSaveServiceHelper.save(bill);
            successMsgList.add(billNo);
        } catch (SQLException | RuntimeException e) {
            LOGGER.error("同步Opera账单失败：" + billNo, e);
            errorMsgList.add(billNo + ":" + e.getMessage());
        }
    }

    private void fillBill(Connection conn, DynamicObject bill, String billNo, String systemCode) throws SQLException {
        try (PreparedStatement ps = prepare(conn, "select guest_name, phone from opera_folio where bill_no = ?", billNo);
             ResultSet rs = ps.executeQuery()) {
            // A bill that is absent from opera_folio is reported as an SQLException, which
            // dealCreateDBConnMethod turns into an error message.
            if (!rs.next()) {
                throw new SQLException(ResManager.loadKDString("Opera中没有该账单", "OperaCommonLogicService_1", "imc-sim-formplugin",
                        new Object[0]));
            }
            bill.set("billno", billNo);
            bill.set("system_code", systemCode);
            bill.set("org", new BillCenterOrgMappingService().getOrgBySystemCode(systemCode));
            // The remark is the guest name, a space, then the phone; a null phone becomes an empty
            // string, so guest G with no phone gives "G ".
            bill.set("remark", rs.getString(1) + " " + StringUtils.defaultString(rs.getString(2)));
        }
        DynamicObjectCollection items = bill.getDynamicObjectCollection(ITEM);
        // Existing lines are cleared so that a resync replaces them instead of appending to them.
        items.clear();
        try (PreparedStatement ps = prepare(conn, "select product_code, product_name, quantity, price, amount, tax, tax_rate"
                + " from opera_folio_item where bill_no = ? order by line_no", billNo);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                DynamicObject item = items.addNew();
                item.set("product_code", rs.getString(1));
                item.set("product_name", rs.getString(2));
                // Every imported line is an ordinary goods line (2), invoicable (1) and unpushed
                // (-1), which are the codes the merge and resync checks look for.
                item.set("line_property", "2");
                item.set("invoicable_switch", "1");
                item.set("rowpushstatus", "-1");
                item.set("unpushnum", rs.getBigDecimal(3));
                item.set("product_price", rs.getBigDecimal(4));
                item.set("unpushamount", rs.getBigDecimal(5));
                item.set("unpushtax", rs.getBigDecimal(6));
                item.set("tax_rate", rs.getBigDecimal(7));
            }
        }
    }

    /**
     * 记录一次同步的接口日志
     */
    public void dealSaveInterfaceLogMethod(DynamicObject frontSystemObject, String[] paramArray, String operation, int successNum,
            int failNum) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("sim_bill_interface_log");
        log.set("system_code", frontSystemObject == null ? "" : frontSystemObject.getString("number"));
        log.set("operation", operation);
        // Null entries become empty strings, so the joined text keeps one position per condition;
        // for example, B1 followed by a null phone gives "B1,,".
        log.set("param", String.join(",", Arrays.stream(paramArray).map(StringUtils::defaultString).toArray(String[]::new)));
        log.set("successnum", successNum);
        log.set("failnum", failNum);
        log.set("createtime", new Date());
        ImcSaveServiceHelper.save(log);
    }

    private Connection connect(DynamicObject frontSystemObject) throws SQLException {
        return DriverManager.getConnection(frontSystemObject.getString("dburl"), frontSystemObject.getString("dbuser"),
                frontSystemObject.getString("dbpassword"));
    }

    private PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            // JDBC parameter indexes start at 1, hence i + 1.
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }
}
