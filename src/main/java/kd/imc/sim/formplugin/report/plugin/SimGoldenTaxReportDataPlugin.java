/*
 * Builds a monthly reconciliation report that compares the invoices stored in the sim_vatinvoice
 * entity with the totals reported by the tax-control device component. query checks the
 * organization and picks an invoicing device. queryInvoiceFromCompent then posts one request per
 * invoice type, each built by makeJSONRequesParam, and getGoldenTaxInvocieInfo sums the replies
 * into one set of device totals. query next filters local invoices with the conditions from
 * initFilters, groups them by seller name and tax number, and unions one row per statistic with
 * the columns countname, sourcecloud, sourcegolden and datadiffer. Setup failures come back as a
 * message row built from a one-row template dataset.
 */
package kd.imc.sim.formplugin.report.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.util.DBUtils;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;
import kd.imc.sim.formplugin.report.AbstractReportDataPlugin;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

/**
 * The orgIdsSet state and the helpers initOrgFilter, initInvoiceKindFilter, initIssueDeviceFilter,
 * initOrgNameFilter, initSellerNameFilter and initSellerTaxNoFilter are not declared here, so they
 * come from the supertypes.
 */
public class SimGoldenTaxReportDataPlugin extends AbstractReportDataPlugin implements SimFormPluginConstellationUntrans {

	private static final Log LOGGER = LogFactory.getLog(SimGoldenTaxReportDataPlugin.class);

	/**
	 * Invoice type codes sent to the component. queryInvoiceFromCompent makes one HTTP request per
	 * entry, so each report run makes four requests, and it sums every accepted reply into one
	 * result.
	 */
	private static String[] invoiceType = { "0", "2", "51", "61" };

	/**
	 * Group keys for every per-seller aggregate in query, so each statistic yields one row per
	 * distinct pair of seller name and tax number.
	 */
	private static String[] groupBySellerNameAndTaxNo = { "salername", "salertaxno" };

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object extParam) {

		// Builds the filter for local invoices from the report's filter panel. The method uses it
		// only after the organization, device and component steps succeed.
		QFilter qFilter = initFilters(reportQueryParam);

		// Queries bdm_org for the current request's org id and groups by id with a count, which
		// leaves at most one row. That row only serves as a template, so select can emit constant
		// message or zero rows. If the current org id has no bdm_org record, the template is empty
		// and those rows are empty too.
		QFilter nullFilter = new QFilter("id", QCP.equals, RequestContext.get().getOrgId());
		DataSet tempDataset = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bdm_org", "id", nullFilter.toArray(), null);
		tempDataset = tempDataset.groupBy(new String[] { "id" }).count().finish();
		// An empty inherited orgIdsSet means no accounting organization is available, and the
		// report stops with a message row.
		if (orgIdsSet.isEmpty()) {
			LOGGER.error("金税发票统计：核算组织为空");
			return tempDataset.select("'核算组织为空' as countname,0 as sourcecloud,0 as sourcegolden,0 as datadiffer");
		}
		
		// Only the first organization in the set is used for the device lookup and the log
		// messages, even when several are selected.
		Long origid = (Long) orgIdsSet.iterator().next();
		QFilter filter = new QFilter("id", QCP.equals, origid);
		DynamicObject orgDy = BusinessDataServiceHelper.loadSingle("bdm_org", PropertieUtil.getAllPropertiesSplitByComma("bdm_org", true),
				filter.toArray());
		if (orgDy == null) {
			LOGGER.error("金税发票统计：origid = " + origid + " 未查询到对应的组织");
			return tempDataset.select("'未查询到对应的组织' as countname,0 as sourcecloud,0 as sourcegolden,0 as datadiffer");
		}
		String jqbh;
		// A non-null device filter means a device was picked in the filter panel. Otherwise the
		// organization's default device is used, and it must exist and be online.
		QFilter issueDeviceFilter = initIssueDeviceFilter(reportQueryParam.getFilter());
		if (null == issueDeviceFilter) {
			DynamicObject defaultDev = EquipmentUtil.getDefaultDev(origid);
			if (null == defaultDev) {
				LOGGER.error("金税发票统计：origid = " + origid + " 组织没有配置开票设备");
				return tempDataset.select("'组织没有配置开票设备' as countname,0 as sourcecloud,0 as sourcegolden,0 as datadiffer");
			} else {
				// The default device's number is read from its defaultDev field and becomes jqbh,
				// which later selects the component URL.
				jqbh = defaultDev.getString("defaultDev");
				Boolean equipmentno = EquipmentHelper.isDevOnline(jqbh);
				if (!equipmentno) {
					LOGGER.error("金税发票统计：origid = " + origid + " 组织默认设备" + jqbh + "不在线");
					return tempDataset.select("'组织默认设备[" + jqbh + "]不在线'" + " as countname,0 as sourcecloud,0 as sourcegolden,0 as datadiffer");
				}
			}
		} else {
			// The device number is taken straight from the issuedevice filter value.
			jqbh = reportQueryParam.getFilter().getString("issuedevice");
			BillMergeHelper helper = new BillMergeHelper();
			BigDecimal itemsMaxTaxDiff = helper.getItemsMaxTaxDiff(jqbh);
			// toPlainString keeps the scale, so only a value that prints exactly as 0.06 passes.
			// For example, both 0.060 and 0.01 return the not-supported row.
			if (!itemsMaxTaxDiff.toPlainString().equals("0.06")) {
				LOGGER.error("金税发票统计：盘类型：0.06航信盘、0.01百望和UKey  " + itemsMaxTaxDiff);
				return tempDataset.select("'暂不支持百望盘，税务UKey对账，请重新选择' as countname,0 as sourcecloud,0 as sourcegolden,0 as datadiffer");

			}

			// The online check runs only after the type check passes, so an offline device of an
			// unsupported type reports the type message.
			Boolean equipmentno = EquipmentHelper.isDevOnline(jqbh);
			if (!equipmentno) {
				LOGGER.error("金税发票统计：origid = " + origid + " 组织当前选择设备" + jqbh + "不在线");
				return tempDataset.select("'组织当前选择设备[" + jqbh + "]不在线'" + " as countname,0 as sourcecloud,0 as sourcegolden,0 as datadiffer");
			}
		}

		// queryInvoiceFromCompent returns 0000 unless an exception occurred, so this branch is
		// taken even when some or all type requests were rejected. Rejected replies simply add
		// nothing to the totals.
		JSONObject goldenInvoice = queryInvoiceFromCompent(reportQueryParam, jqbh);
		if (goldenInvoice.getString("errcode").equals("0000")) {
			JSONObject data = goldenInvoice.getJSONObject("data");

			// 金税发票统计数据
			Integer goldenInvoiceNo = data.getInteger("goldenInvoiceNo");
			Integer goldenBlueInvoiceNo = data.getInteger("goldenBlueInvoiceNo");
			Integer goldenRedInvoiceNo = data.getInteger("goldenRedInvoiceNo");
			Integer goldenBlueAbolishInvoiceNo = data.getInteger("goldenBlueAbolishInvoiceNo");
			Integer goldenRedAbolishInvoiceNo = data.getInteger("goldenRedAbolishInvoiceNo");
			// Amount and tax totals stay BigDecimal and are concatenated into the select
			// expressions as their string form.
			BigDecimal goldenInvoiceAmount = data.getBigDecimal("goldenInvoiceAmount");
			BigDecimal goldenBlueInvoiceAmount = data.getBigDecimal("goldenBlueInvoiceAmount");
			BigDecimal goldenRedInvoiceAmount = data.getBigDecimal("goldenRedInvoiceAmount");
			BigDecimal goldenBlueAbolishInvoiceAmount = data.getBigDecimal("goldenBlueAbolishInvoiceAmount");
			BigDecimal goldenRedAbolishInvoiceAmount = data.getBigDecimal("goldenRedAbolishInvoiceAmount");
			BigDecimal goldenInvoiceTax = data.getBigDecimal("goldenInvoiceTax");
			BigDecimal goldenBlueInvoiceTax = data.getBigDecimal("goldenBlueInvoiceTax");
			BigDecimal goldenRedInvoiceTax = data.getBigDecimal("goldenRedInvoiceTax");
			BigDecimal goldenBlueAbolishInvoiceTax = data.getBigDecimal("goldenBlueAbolishInvoiceTax");
			BigDecimal goldenRedAbolishInvoiceTax = data.getBigDecimal("goldenRedAbolishInvoiceTax");

			DataSet resultDataSet;
			try {
				// These conditions are added on top of those built by initFilters, which already
				// include an issued-status condition taken from IssueStatusEnum.ok.
				qFilter.and("issuestatus", QCP.equals, "0");
				qFilter.and("buyertype", QCP.not_in, new String[] {"8","9","10"});
				// The select list covers the seller group keys, the amount columns summed below,
				// and the issuetype and invoicestatus columns used by the in-memory filters.
				String currentFiled = DBUtils.getQueryFields(new String[] { "salername", "salertaxno", "orderno", "orgid", "totalamount", "invoiceamount", "totaltax", "issuetype", "invoicestatus" });
				DataSet allDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sim_vatinvoice", currentFiled, new QFilter[] { qFilter }, null);
				// With no local invoices, every row has sourcecloud 0 and datadiffer equal to the
				// negated device figure. For example, a device blue count of 10 gives sourcegolden
				// 10 and datadiffer 0-10 = -10.
				if (allDataSet.isEmpty()) {
					// 份数数据
					resultDataSet = tempDataset.select("'正数发票份数' as countname,0 as sourcecloud," + goldenBlueInvoiceNo + " as sourcegolden,0-" + goldenBlueInvoiceNo + " as datadiffer");
					resultDataSet = resultDataSet
							.union(tempDataset.select("'负数发票份数' as countname,0 as sourcecloud," + goldenRedInvoiceNo + " as sourcegolden,0-" + goldenRedInvoiceNo + " as datadiffer"));
					resultDataSet = resultDataSet.union(
							tempDataset.select("'正数废票份数' as countname,0 as sourcecloud," + goldenBlueAbolishInvoiceNo + " as sourcegolden,0-" + goldenBlueAbolishInvoiceNo + " as datadiffer"));
					resultDataSet = resultDataSet.union(
							tempDataset.select("'负数废票份数' as countname,0 as sourcecloud," + goldenRedAbolishInvoiceNo + " as sourcegolden,0-" + goldenRedAbolishInvoiceNo + " as datadiffer"));
					resultDataSet = resultDataSet
							.union(tempDataset.select("'实际发票份数' as countname,0 as sourcecloud," + goldenInvoiceNo + " as sourcegolden,0-" + goldenInvoiceNo + " as datadiffer"));
					//amount数据
					resultDataSet = resultDataSet.union(tempDataset
							.select("'销项正数金额' as countname,0 as sourcecloud," + goldenBlueInvoiceAmount + " as sourcegolden,0-" + goldenBlueInvoiceAmount + " as datadiffer"));
					// Red amounts appear negated in sourcegolden, and the difference is written as
					// 0 plus the device value. A red device amount of 100 gives sourcegolden -100
					// and datadiffer 100.
					resultDataSet = resultDataSet.union(tempDataset
							.select("'销项负数金额' as countname,0 as sourcecloud," + "-" + goldenRedInvoiceAmount + " as sourcegolden," + "0+" + goldenRedInvoiceAmount + " as datadiffer"));
					resultDataSet = resultDataSet.union(tempDataset.select("'销项正废金额' as countname,0 as sourcecloud," + goldenBlueAbolishInvoiceAmount + " as sourcegolden,0-" + goldenBlueAbolishInvoiceAmount + " as datadiffer"));
					resultDataSet = resultDataSet.union(tempDataset
							.select("'销项负废金额' as countname,0 as sourcecloud," + "-" + goldenRedAbolishInvoiceAmount + " as sourcegolden," + "0+" + goldenRedAbolishInvoiceAmount + " as datadiffer"));
					resultDataSet = resultDataSet
							.union(tempDataset.select("'实际销售金额' as countname,0 as sourcecloud," + goldenInvoiceAmount + " as sourcegolden,0-" + goldenInvoiceAmount + " as datadiffer"));
					//tax数据
					resultDataSet = resultDataSet.union(tempDataset
							.select("'销项正数税额' as countname,0 as sourcecloud," + goldenBlueInvoiceTax + " as sourcegolden,0-" + goldenBlueInvoiceTax + " as datadiffer"));
					resultDataSet = resultDataSet.union(
							tempDataset.select("'销项负数税额' as countname,0 as sourcecloud," + "-" + goldenRedInvoiceTax + " as sourcegolden," + "0+" + goldenRedInvoiceTax + " as datadiffer"));
					resultDataSet = resultDataSet.union(tempDataset
							.select("'销项正废税额' as countname,0 as sourcecloud," + goldenBlueAbolishInvoiceTax + " as sourcegolden,0-" + goldenBlueAbolishInvoiceTax + " as datadiffer"));
					resultDataSet = resultDataSet.union(tempDataset.select("'销项负废税额' as countname,0 as sourcecloud," + "-" + goldenRedAbolishInvoiceTax + " as sourcegolden," + "0+"
							+ goldenRedAbolishInvoiceTax + " as datadiffer"));
					resultDataSet = resultDataSet
							.union(tempDataset.select("'实际销售税额' as countname,0 as sourcecloud," + goldenInvoiceTax + " as sourcegolden,0-" + goldenInvoiceTax + " as datadiffer"));
					// totalamount数据
					resultDataSet = resultDataSet.union(tempDataset.select("'价税合计统计' as countname,0 as sourcecloud," + goldenInvoiceAmount.add(goldenInvoiceTax) + " as sourcegolden,0-"
							+ goldenInvoiceAmount.add(goldenInvoiceTax) + " as datadiffer"));
					// This branch returns one row per statistic: five counts, five amounts, five
					// taxes and the price-plus-tax total. The total uses the device amount plus
					// tax, for example 1000 + 130 = 1130.
					return resultDataSet;
				}
				// One row per pair of seller name and tax number among the local invoices. When a
				// category below is empty, this dataset supplies its zero rows, so every seller
				// still gets that statistic.
				DataSet tempDataSet = allDataSet.copy().groupBy(groupBySellerNameAndTaxNo).count().finish();

				// Each of these stays null for a category whose filtered dataset is empty. The
				// amount and tax sections below reuse them, so each category's seller grouping is
				// built once and aggregated several times.
				GroupbyDataSet groupbyBlueInvoice = null;
				GroupbyDataSet groupbyRedInvoice = null;
				GroupbyDataSet groupbyBlueAbolish = null;
				GroupbyDataSet groupbyRedAbolish = null;

				QFilter blueFilter = new QFilter("issuetype", QCP.equals, "0");
				// allDataSet is read many times in this method, so every use filters or groups a
				// copy of it.
				DataSet blueInvoice = allDataSet.copy().filter(blueFilter.toString());
				if (blueInvoice.isEmpty()) {
					// This assignment starts resultDataSet, so the blue count row must be built
					// before any union below.
					resultDataSet = tempDataSet.copy().select("'正数发票份数' as countname,0 as sourcecloud," + goldenBlueInvoiceNo + " as sourcegolden,0-" + goldenBlueInvoiceNo + " as datadiffer");
				} else {
					groupbyBlueInvoice = blueInvoice.copy().groupBy(groupBySellerNameAndTaxNo);
						// Each seller's local count is compared with the device total for the
						// whole request, so with two sellers both rows carry the same
						// sourcegolden. For 7 local invoices and a device count of 10, datadiffer
						// is 7-10 = -3.
						resultDataSet = groupbyBlueInvoice.count().finish()
								.select("'正数发票份数' as countname,count as sourcecloud," + goldenBlueInvoiceNo + " as sourcegolden,count-" + goldenBlueInvoiceNo + " as datadiffer");
				}

				QFilter redFilter = new QFilter("issuetype", QCP.equals, "1");
				DataSet redInvoice = allDataSet.copy().filter(redFilter.toString());
				if (redInvoice.isEmpty()) {
					resultDataSet = resultDataSet
							.union(tempDataSet.copy().select("'负数发票份数' as countname,0 as sourcecloud," + goldenRedInvoiceNo + " as sourcegolden,0-" + goldenRedInvoiceNo + " as datadiffer"));
				} else {
					groupbyRedInvoice = redInvoice.copy().groupBy(groupBySellerNameAndTaxNo);
					DataSet redInvoiceSum = groupbyRedInvoice.count().finish()
							.select("'负数发票份数' as countname,count as sourcecloud," + goldenRedInvoiceNo + " as sourcegolden,count-" + goldenRedInvoiceNo + " as datadiffer");
					resultDataSet = resultDataSet.union(redInvoiceSum);
				}

				// Abolished blue rows are those with invoicestatus 6 among issuetype 0. The red
				// equivalent below combines the same status with issuetype 1.
				QFilter blueAbolishFilter = new QFilter("invoicestatus", QCP.equals, "6").and(blueFilter);
				DataSet blueAbolish = allDataSet.copy().filter(blueAbolishFilter.toString());
				if (blueAbolish.isEmpty()) {
					resultDataSet = resultDataSet.union(
							tempDataSet.copy().select("'正数废票份数' as countname,0 as sourcecloud," + goldenBlueAbolishInvoiceNo + " as sourcegolden,0-" + goldenBlueAbolishInvoiceNo + " as datadiffer"));
				} else {
					groupbyBlueAbolish = blueAbolish.copy().groupBy(groupBySellerNameAndTaxNo);
					DataSet blueAbolishSum = groupbyBlueAbolish.count().finish()
							.select("'正数废票份数' as countname,count as sourcecloud," + goldenBlueAbolishInvoiceNo + " as sourcegolden,count-" + goldenBlueAbolishInvoiceNo + " as datadiffer");
					resultDataSet = resultDataSet.union(blueAbolishSum);
				}

				QFilter redAbolishFilter = new QFilter("invoicestatus", QCP.equals, "6").and(redFilter);
				DataSet redAbolish = allDataSet.copy().filter(redAbolishFilter.toString());
				if (redAbolish.isEmpty()) {
					resultDataSet = resultDataSet.union(
							tempDataSet.copy().select("'负数废票份数' as countname,0 as sourcecloud," + goldenRedAbolishInvoiceNo + " as sourcegolden,0-" + goldenRedAbolishInvoiceNo + " as datadiffer"));
				} else {
					groupbyRedAbolish = redAbolish.copy().groupBy(groupBySellerNameAndTaxNo);
					DataSet redAbolishSum = groupbyRedAbolish.count().finish()
							.select("'负数废票份数' as countname,count as sourcecloud," + goldenRedAbolishInvoiceNo + " as sourcegolden,count-" + goldenRedAbolishInvoiceNo + " as datadiffer");
					resultDataSet = resultDataSet.union(redAbolishSum);
				}

				// The actual count covers all local invoices of the seller, blue and red together.
				// It is compared with the device figure that getGoldenTaxInvocieInfo computes as
				// blue plus red counts.
				GroupbyDataSet groupbyAllInvoice = allDataSet.copy().groupBy(groupBySellerNameAndTaxNo);
				DataSet allInvoiceSum = groupbyAllInvoice.count().finish()
						.select("'实际发票份数' as countname,count as sourcecloud," + goldenInvoiceNo + " as sourcegolden,count-" + goldenInvoiceNo + " as datadiffer");
				resultDataSet = resultDataSet.union(allInvoiceSum);

				if (blueInvoice.isEmpty()) {
					resultDataSet = resultDataSet
							.union(tempDataSet.copy().select("'销项正数金额' as countname,0 as sourcecloud," + goldenBlueInvoiceAmount + " as sourcegolden,0-" + goldenBlueInvoiceAmount + " as datadiffer"));
				} else if (null != groupbyBlueInvoice) {
					// The blue grouping is aggregated a second time here, summing invoiceamount
					// per seller into sourcecloud.
					DataSet blueInvoiceAmount = groupbyBlueInvoice.sum("invoiceamount").finish().select(
							"'销项正数金额' as countname,invoiceamount as sourcecloud," + goldenBlueInvoiceAmount + " as sourcegolden,invoiceamount-" + goldenBlueInvoiceAmount + " as datadiffer");
					resultDataSet = resultDataSet.union(blueInvoiceAmount);
				}

				// With no local red invoices, the row shows the negated device amount as
				// sourcegolden and the device amount itself as datadiffer, the same result as
				// 0+value in the branch with no local data.
				if (redInvoice.isEmpty()) {
					resultDataSet = resultDataSet
							.union(tempDataSet.copy().select("'销项负数金额' as countname,0 as sourcecloud," + "-" + goldenRedInvoiceAmount + " as sourcegolden," + goldenRedInvoiceAmount + " as datadiffer"));
				} else if (null != groupbyRedInvoice) {
					// The local red invoiceamount sum is added to the device figure. If local red
					// amounts are stored as negatives, a local -100 against a device red amount of
					// 100 gives datadiffer 0.
					DataSet redInvoiceAmount = groupbyRedInvoice.sum("invoiceamount").finish()
							.select("'销项负数金额' as countname,invoiceamount as sourcecloud," + "-" + goldenRedInvoiceAmount + " as sourcegolden," + "invoiceamount+" + goldenRedInvoiceAmount
									+ " as datadiffer");
					resultDataSet = resultDataSet.union(redInvoiceAmount);
				}

				if (blueAbolish.isEmpty()) {
					resultDataSet = resultDataSet.union(
							tempDataSet.copy().select("'销项正废金额' as countname,0 as sourcecloud," + goldenBlueAbolishInvoiceAmount + " as sourcegolden,0-" + goldenBlueAbolishInvoiceAmount + " as datadiffer"));
				} else if (null != groupbyBlueAbolish) {
					DataSet blueAbolishAmount = groupbyBlueAbolish.sum("invoiceamount").finish().select(
							"'销项正废金额' as countname,invoiceamount as sourcecloud," + goldenBlueAbolishInvoiceAmount + " as sourcegolden,invoiceamount-" + goldenBlueAbolishInvoiceAmount
									+ " as datadiffer");
					resultDataSet = resultDataSet.union(blueAbolishAmount);
				}

				if (redAbolish.isEmpty()) {
					resultDataSet = resultDataSet.union(
							tempDataSet.copy().select("'销项负废金额' as countname,0 as sourcecloud," + "-" + goldenRedAbolishInvoiceAmount + " as sourcegolden," + goldenRedAbolishInvoiceAmount + " as datadiffer"));
				} else if (null != groupbyRedAbolish) {
					DataSet redAbolishAmount = groupbyRedAbolish.sum("invoiceamount").finish().select("'销项负废金额' as countname,invoiceamount as sourcecloud," + "-"
							+ goldenRedAbolishInvoiceAmount + " as sourcegolden,invoiceamount+" + goldenRedAbolishInvoiceAmount + " as datadiffer");
					resultDataSet = resultDataSet.union(redAbolishAmount);
				}
				
				// Actual sales count only invoices with invoicestatus 0, blue and red, so invoices
				// in any other status stay out of the actual amount, tax and price-plus-tax rows.
				QFilter actAmountfilter1 = new QFilter("issuetype", QCP.equals,"0").and("invoicestatus", QCP.equals, "0");
				QFilter actAmountfilter2 = new QFilter("issuetype", QCP.equals,"1").and("invoicestatus", QCP.equals, "0");
				DataSet filter1 = allDataSet.copy().filter(actAmountfilter1.toString());
				DataSet filter2 = allDataSet.copy().filter(actAmountfilter2.toString());
				// The two filtered sets are unioned. countUnion then feeds the actual amount, tax
				// and price-plus-tax rows, each through a fresh copy and grouping.
				DataSet countUnion = filter1.union(filter2);
				DataSet allInvoiceAmount = null;
				GroupbyDataSet actAmountDataSet = countUnion.copy().groupBy(groupBySellerNameAndTaxNo);
				if(null != actAmountDataSet) {
					// Per seller, the sum of invoiceamount over status 0 invoices is compared with
					// the device's actual sales amount. For example, 900 local against 1000 gives
					// -100.
					allInvoiceAmount = actAmountDataSet.sum("invoiceamount").finish().select(
							"'实际销售金额' as countname,invoiceamount as sourcecloud," + goldenInvoiceAmount + " as sourcegolden,invoiceamount-" + goldenInvoiceAmount
							+ " as datadiffer");
				}else {
					allInvoiceAmount = tempDataSet.copy().select(
							"'实际销售金额' as countname,0 as sourcecloud,-" + goldenInvoiceAmount + " as sourcegolden," + goldenInvoiceAmount + " as datadiffer");
				}
				resultDataSet = resultDataSet.union(allInvoiceAmount);
				
				if (blueInvoice.isEmpty()) {
					resultDataSet = resultDataSet
							.union(tempDataSet.copy().select("'销项正数税额' as countname,0 as sourcecloud," + goldenBlueInvoiceTax + " as sourcegolden,0-" + goldenBlueInvoiceTax + " as datadiffer"));
				} else if (null != groupbyBlueInvoice) {
					// The tax rows mirror the amount rows but sum totaltax. The red and
					// red-abolished variants again negate sourcegolden and add the device value in
					// datadiffer.
					DataSet blueInvoiceTax = groupbyBlueInvoice.sum("totaltax").finish().select(
							"'销项正数税额' as countname,totaltax as sourcecloud," + goldenBlueInvoiceTax + " as sourcegolden,totaltax-" + goldenBlueInvoiceTax + " as datadiffer");
					resultDataSet = resultDataSet.union(blueInvoiceTax);
				}

				if (redInvoice.isEmpty()) {
					resultDataSet = resultDataSet
							.union(tempDataSet.copy().select("'销项负数税额' as countname,0 as sourcecloud," + "-" + goldenRedInvoiceTax + " as sourcegolden," + goldenRedInvoiceTax + " as datadiffer"));
				} else if (null != groupbyRedInvoice) {
					DataSet redInvoiceTax = groupbyRedInvoice.sum("totaltax").finish()
							.select("'销项负数税额' as countname,totaltax as sourcecloud," + "-" + goldenRedInvoiceTax + " as sourcegolden," + "totaltax+" + goldenRedInvoiceTax + " as datadiffer");
					resultDataSet = resultDataSet.union(redInvoiceTax);
				}

				if (blueAbolish.isEmpty()) {
					resultDataSet = resultDataSet
							.union(tempDataSet.copy().select("'销项正废税额' as countname,0 as sourcecloud," + goldenBlueAbolishInvoiceTax + " as sourcegolden,0-" + goldenBlueAbolishInvoiceTax + " as datadiffer"));
				} else if (null != groupbyBlueAbolish) {
					DataSet blueAbolishTax = groupbyBlueAbolish.sum("totaltax").finish().select(
							"'销项正废税额' as countname,totaltax as sourcecloud," + goldenBlueAbolishInvoiceTax + " as sourcegolden,totaltax-" + goldenBlueAbolishInvoiceTax + " as datadiffer");
					resultDataSet = resultDataSet.union(blueAbolishTax);
				}

				if (redAbolish.isEmpty()) {
					resultDataSet = resultDataSet.union(
							tempDataSet.copy().select("'销项负废税额' as countname,0 as sourcecloud," + "-" + goldenRedAbolishInvoiceTax + " as sourcegolden," + goldenRedAbolishInvoiceTax + " as datadiffer"));
				} else if (null != groupbyRedAbolish) {
					DataSet redAbolishTax = groupbyRedAbolish.sum("totaltax").finish()
							.select("'销项负废税额' as countname,totaltax as sourcecloud," + "-" + goldenRedAbolishInvoiceTax + " as sourcegolden," + "totaltax+" + goldenRedAbolishInvoiceTax
									+ " as datadiffer");
					resultDataSet = resultDataSet.union(redAbolishTax);
				}
				
				// A new grouping of countUnion feeds the actual tax row, which sums totaltax over
				// status 0 invoices per seller.
				GroupbyDataSet actTaxDataSet = countUnion.copy().groupBy(groupBySellerNameAndTaxNo);
				DataSet allInvoiceTax = null;
				if(null != actTaxDataSet) {
					allInvoiceTax = actTaxDataSet.sum("totaltax").finish()
							.select("'实际销售税额' as countname,totaltax as sourcecloud," + goldenInvoiceTax + " as sourcegolden,totaltax-" + goldenInvoiceTax + " as datadiffer");
				}else {
					allInvoiceTax = tempDataSet.copy().select("'实际销售税额' as countname,0 as sourcecloud,-" + goldenInvoiceTax + " as sourcegolden," + goldenInvoiceTax + " as datadiffer");
				}
				resultDataSet = resultDataSet.union(allInvoiceTax);

				GroupbyDataSet totalAmountDataSet = countUnion.copy().groupBy(groupBySellerNameAndTaxNo);
				// Price-plus-tax compares the local totalamount sum with the device amount plus
				// tax. For example, a local 1130 against 1000 + 130 gives datadiffer 0.
				DataSet allTotalAmount = totalAmountDataSet.sum("totalamount").finish()
						.select("'价税合计统计' as countname,totalamount as sourcecloud," + goldenInvoiceAmount.add(goldenInvoiceTax) + " as sourcegolden,totalamount-" + goldenInvoiceAmount.add(goldenInvoiceTax)
								+ " as datadiffer");
				resultDataSet = resultDataSet.union(allTotalAmount);

				return resultDataSet;
			} catch (Exception e) {
				// Any failure while building the local statistics is only logged here. The method
				// then falls through to return null instead of returning a message row.
				LOGGER.error(e.getMessage(), e);
			}

		} else {
			// Reached when queryInvoiceFromCompent caught an exception. errMsg carries that
			// exception's message.
			LOGGER.error("金税发票统计：origid = " + origid + " 组织查询金税发票失败:" + goldenInvoice.getString("errMsg"));
			return tempDataset.select("'查询金税发票失败' as countname,0 as sourcecloud,0 as sourcegolden,0 as datadiffer");
		}
		return null;
	}

	/**
	 * Combines the month window of countdate with the optional organization, invoice kind, device,
	 * organization name, seller name and seller tax number conditions. Each optional condition is
	 * added only when its helper returns a filter, and the issued status from IssueStatusEnum.ok
	 * is always required.
	 */
	private QFilter initFilters(ReportQueryParam param) {
		FilterInfo filterInfo = param.getFilter();
		// 开票日期
		Date countdate = filterInfo.getDate("countdate");
		// The window starts at the first date of countdate's month, inclusive, and ends before the
		// value DateUtils gives for the last date of that month.
		QFilter startFilter = new QFilter("issuetime", QCP.large_equals, DateUtils.getFirstDateOfMonth(countdate));
		QFilter endFilter = new QFilter("issuetime", QCP.less_than, DateUtils.getLastDateOfMonth(countdate));
		QFilter resultFilter = startFilter.and(endFilter);

		// 核算组织
		QFilter orgFilter = initOrgFilter(filterInfo);
		if (null != orgFilter) {
			resultFilter = resultFilter.and(orgFilter);
		}

		// 发票种类
		QFilter invoiceKindFilter = initInvoiceKindFilter(filterInfo);
		if (null != invoiceKindFilter) {
			resultFilter = resultFilter.and(invoiceKindFilter);
		}

		// 设备
		QFilter issueDeviceFilter = initIssueDeviceFilter(filterInfo);
		if (null != issueDeviceFilter) {
			resultFilter = resultFilter.and(issueDeviceFilter);
		}
		
		//组织名称
		QFilter orgNameFilter = initOrgNameFilter(filterInfo);
		if (null != orgNameFilter) {
			resultFilter = resultFilter.and(orgNameFilter);
		}
		
		//销方名称
		QFilter sellerNameFilter = initSellerNameFilter(filterInfo);
		if (null != sellerNameFilter) {
			resultFilter = resultFilter.and(sellerNameFilter);
		}
		
		//销方税号
		QFilter sellerTaxNoFilter = initSellerTaxNoFilter(filterInfo);
		if (null != sellerTaxNoFilter) {
			resultFilter = resultFilter.and(sellerTaxNoFilter);
		}

		//开票状态，已开发票
		QFilter issuedFilter = new QFilter("issuestatus", QCP.equals, IssueStatusEnum.ok.getCode());
		resultFilter = resultFilter.and(issuedFilter);
		
		return resultFilter;
	}

	/**
	 * 调用组件查询金税发票
	 */
	private JSONObject queryInvoiceFromCompent(ReportQueryParam param, String jqbh) {

		// errcode starts at -1 and is overwritten with 0000 after the loop, or with 7777 when an
		// exception is caught, so a returned result never carries -1.
		JSONObject result = JSONObject.parseObject("{}");
		result.put("errcode", "-1");
		JSONArray respArr = new JSONArray();

		try {

			// Requests are sent one after another, one per type code. An exception in any of them
			// skips the remaining types, and the whole result becomes 7777 with no data.
			for (String type : invoiceType) {
				JSONObject reqParam = makeJSONRequesParam(param, type);
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("金税对账组件查询请求参数：" + reqParam.toJSONString());
				}
				// The component URL is resolved on each pass from the device number jqbh.
				String componentUrl = ComponentServiceHelper.getComponentRequestUrl(jqbh);
				// Both timeouts are 1000 * 120 = 120000 ms, two minutes each, so four slow
				// requests can hold the report for several minutes.
				String data = HttpClientUtils.postjson(componentUrl, null, reqParam.toJSONString(), 1000 * 120, 1000 * 120);

				JSONObject jsonObject = JSONObject.parseObject(data);
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("金税对账查询发票http请求的返回数据：" + type + ":    " + jsonObject);
				}
				// Only replies with errcode 7011, 0000 or 0 are kept for summing. Any other reply
				// is dropped and appears only in the info log above.
				if ("7011".equals(jsonObject.getString("errcode")) || "0000".equals(jsonObject.getString("errcode")) || "0".equals(jsonObject.getString("errcode"))) {
					respArr.add(jsonObject);
				}

			}

			result.put("errcode", "0000");
			// data holds the summed totals of the kept replies. With no kept replies, every total
			// is 0.
			result.put("data", getGoldenTaxInvocieInfo(respArr));

		} catch (Exception e) {
			LOGGER.error("componentGoldenTaxReportQueryFailed ", e);
			result.put("errcode", "7777");
			result.put("errMsg", e.getMessage());
		}
		return result;
	}

	/**
	 * Adds up the sjd block of every kept reply field by field, reading fourteen fields from each.
	 * The four invoice types therefore merge into one combined set of counts, amounts and taxes.
	 * An empty array leaves every total at zero.
	 */
	private JSONObject getGoldenTaxInvocieInfo(JSONArray respArr) {

		Integer goldenBlueInvoiceNo = 0;// 蓝票份数
		Integer goldenRedInvoiceNo = 0;// 红票份数
		Integer goldenBlueAbolishInvoiceNo = 0;// 蓝票废票份数
		Integer goldenRedAbolishInvoiceNo = 0;// 红票废票份数
		BigDecimal goldenBlueInvoiceAmount = BigDecimal.ZERO;// 蓝票累计金额
		BigDecimal goldenRedInvoiceAmount = BigDecimal.ZERO;// 红票累计金额
		BigDecimal goldenBlueAbolishInvoiceAmount = BigDecimal.ZERO;// 蓝废票累计金额
		BigDecimal goldenRedAbolishInvoiceAmount = BigDecimal.ZERO;// 红废票累计金额
		BigDecimal goldenInvoiceAmount = BigDecimal.ZERO;// 实际销售额
		BigDecimal goldenBlueInvoiceTax = BigDecimal.ZERO;// 蓝票合计税额
		BigDecimal goldenRedInvoiceTax = BigDecimal.ZERO;// 红票合计税额
		BigDecimal goldenBlueAbolishInvoiceTax = BigDecimal.ZERO;// 蓝废票合计税额
		BigDecimal goldenRedAbolishInvoiceTax = BigDecimal.ZERO;// 红废票合计税额
		BigDecimal goldenInvoiceTax = BigDecimal.ZERO;// 实际销售税额

		JSONObject goldenInvoice;
		if (respArr.size() > 0) {
			for (Object o : respArr) {
				JSONObject jsonObject = (JSONObject) o;
				goldenInvoice = jsonObject.getJSONObject("sjd");

				goldenBlueInvoiceNo += goldenInvoice.getInteger("zsfpfs");
				goldenRedInvoiceNo += goldenInvoice.getInteger("fsfpfs");
				goldenBlueAbolishInvoiceNo += goldenInvoice.getInteger("zffpfs");
				goldenRedAbolishInvoiceNo += goldenInvoice.getInteger("fffpfs");

				goldenBlueInvoiceAmount = goldenBlueInvoiceAmount.add(goldenInvoice.getBigDecimal("zsfpljje"));
				goldenRedInvoiceAmount = goldenRedInvoiceAmount.add(goldenInvoice.getBigDecimal("fsfpljje"));
				goldenBlueAbolishInvoiceAmount = goldenBlueAbolishInvoiceAmount.add(goldenInvoice.getBigDecimal("zffpljje"));
				goldenRedAbolishInvoiceAmount = goldenRedAbolishInvoiceAmount.add(goldenInvoice.getBigDecimal("fffpljje"));
				goldenInvoiceAmount = goldenInvoiceAmount.add(goldenInvoice.getBigDecimal("sjxsje"));

				goldenBlueInvoiceTax = goldenBlueInvoiceTax.add(goldenInvoice.getBigDecimal("zsfpljse"));
				goldenRedInvoiceTax = goldenRedInvoiceTax.add(goldenInvoice.getBigDecimal("fsfpljse"));
				goldenBlueAbolishInvoiceTax = goldenBlueAbolishInvoiceTax.add(goldenInvoice.getBigDecimal("zffpljse"));
				goldenRedAbolishInvoiceTax = goldenRedAbolishInvoiceTax.add(goldenInvoice.getBigDecimal("fffpljse"));
				goldenInvoiceTax = goldenInvoiceTax.add(goldenInvoice.getBigDecimal("sjxsse"));
			}
		}

		JSONObject result = JSONObject.parseObject("{}");
		result.put("goldenBlueInvoiceNo", goldenBlueInvoiceNo);
		result.put("goldenRedInvoiceNo", goldenRedInvoiceNo);
		result.put("goldenBlueAbolishInvoiceNo", goldenBlueAbolishInvoiceNo);
		result.put("goldenRedAbolishInvoiceNo", goldenRedAbolishInvoiceNo);
		// The total count is blue plus red, and abolished counts are not subtracted. For example,
		// 10 blue and 2 red give 12.
		result.put("goldenInvoiceNo", goldenBlueInvoiceNo + goldenRedInvoiceNo);
		result.put("goldenBlueInvoiceAmount", goldenBlueInvoiceAmount);
		result.put("goldenRedInvoiceAmount", goldenRedInvoiceAmount);
		result.put("goldenBlueAbolishInvoiceAmount", goldenBlueAbolishInvoiceAmount);
		result.put("goldenRedAbolishInvoiceAmount", goldenRedAbolishInvoiceAmount);
		result.put("goldenInvoiceAmount", goldenInvoiceAmount);
		result.put("goldenBlueInvoiceTax", goldenBlueInvoiceTax);
		result.put("goldenRedInvoiceTax", goldenRedInvoiceTax);
		result.put("goldenBlueAbolishInvoiceTax", goldenBlueAbolishInvoiceTax);
		result.put("goldenRedAbolishInvoiceTax", goldenRedAbolishInvoiceTax);
		result.put("goldenInvoiceTax", goldenInvoiceTax);

		return result;
	}

	/**
	 * Builds the request body for one invoice type. The top level holds a fixed czlx of 56 and an
	 * empty hxbzdh, and the type, year and month are nested under sjd.
	 */
	private JSONObject makeJSONRequesParam(ReportQueryParam param, String invoiceType) {
		FilterInfo filterInfo = param.getFilter();
		// countdate is formatted as yyyyMM, so the first four characters are the year and
		// characters 4 to 6 are the two-digit month.
		String yyyymm = DateUtils.format(filterInfo.getDate("countdate"), "yyyyMM");
		JSONObject reqParam = JSONObject.parseObject("{}");
		JSONObject sjd = JSONObject.parseObject("{}");
		reqParam.put("czlx", "56");
		reqParam.put("hxbzdh", "");
		// sjd is put into reqParam before it is filled. The later puts still appear in the request
		// because reqParam holds a reference to the same object.
		reqParam.put("sjd", sjd);
		sjd.put("fplx", invoiceType);
		sjd.put("nf", yyyymm.substring(0, 4));
		sjd.put("yf", yyyymm.substring(4, 6));
		return reqParam;
	}
}
