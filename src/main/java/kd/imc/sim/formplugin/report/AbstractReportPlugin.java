/*
 * Shared helpers for report form plugins: filling the issuing-device combo from devices tagged on
 * organizations, seeding filter fields on the model, checking and building date-range filters, and
 * rewriting org tree rows. initDeviceList and propertyChanged both pass an org QFilter to
 * filterAndSetComboItem, which reads device ids from bdm_org and resolves them through
 * bdm_tax_equipment. Subclasses call the init methods to set default filter values and call
 * timeVerify before querying. They then use getDateFilter and getOrgNameFilter to build QFilters
 * on issuetime and orgid.
 */
package kd.imc.sim.formplugin.report;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.EquipmentUtil;

/**
 * @description 报表基类
 */

public abstract class AbstractReportPlugin extends AbstractReportFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(AbstractReportPlugin.class);

    private static final String ISSUE_DEVICE = "issuedevice";
    private static final String ORG = "org";

    public static String[] invoiceTypeArray = {"026", "028", "004", "007", "025", "006", "005", "08xdp", "10xdp"};


    /**
     * 初始化开票机列表
     */
    protected void initDeviceList() {
        //根据组织进行过滤后展示数据
        long orgId = RequestContext.get().getOrgId();
        // Only the org from the request context is used, so the combo shows devices tagged on the
        // user's current organization.
        QFilter orgFilter = new QFilter("id", "=", orgId);
        filterAndSetComboItem(orgFilter);
    }

    /**
     * Fills the issuedevice combo with one item per device: the equipment name is the label and
     * the equipment number is the value. If no control exists it does nothing. If no org matches,
     * the list is cleared. If orgs match but carry no device ids, the existing items are left as
     * they are.
     */
    private void filterAndSetComboItem(QFilter orgFilter) {
        DynamicObject[] array = BusinessDataServiceHelper.load("bdm_org", "devlist_tag", orgFilter.toArray());
        ComboEdit comboEdit = (ComboEdit) this.getControl(ISSUE_DEVICE);
        if (null == comboEdit) {
            return;
        }
        if (array.length == 0) {
            List<ComboItem> items = new ArrayList<>();
            comboEdit.setComboItems(items);
            return;
        }
        HashSet<String> devNoSet = new HashSet<>();

        // devlist_tag holds comma-separated equipment ids. Trimming one leading and one trailing
        // comma turns ",12,34," into 12 and 34, and the split yields no empty token at either end.
        // The set merges ids repeated across orgs.
        for (DynamicObject object : array) {
            String devList = object.getString("devlist_tag");
            if (StringUtils.isBlank(devList)) {
                continue;
            }
            if (devList.startsWith(",")) {
                devList = devList.substring(1);
            }
            if (devList.endsWith(",")) {
                devList = devList.substring(0, devList.length() - 1);
            }
            String[] split = devList.split(",");
            Collections.addAll(devNoSet, split);
        }

        if (devNoSet.size() == 0) {
            return;
        }
        LOGGER.error(String.format("设备列表:%s", devNoSet));

        // Each token must parse as a long, or parseLong throws here.
        long[] devIds = devNoSet.stream().mapToLong(Long::parseLong).toArray();
        QFilter equipmentNoFilter = new QFilter("id", "in", devIds);
        DynamicObject[] equips = BusinessDataServiceHelper.load("bdm_tax_equipment", "equipmentname,equipmentno", equipmentNoFilter.toArray());
        // Keyed by equipment number, so two equipment rows with the same number collapse into one
        // item, and the later row's name wins.
        HashMap<String, String> map = new HashMap<>();
        for (DynamicObject equipment : equips) {
            String name = equipment.getString("equipmentname");
            String deviceNo = equipment.getString("equipmentno");
            map.put(deviceNo, name);
        }

        ArrayList<ComboItem> items = Lists.newArrayListWithCapacity(array.length);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            items.add(new ComboItem(new LocaleString(entry.getValue()), entry.getKey()));
        }
        comboEdit.setComboItems(items);
        // The default device comes from the request org, not from the orgs in the filter. It is
        // set only after the new items are in place, so the value can match one of them.
        DynamicObject defaultDev = EquipmentUtil.getDefaultDev(RequestContext.get().getOrgId());
        if (defaultDev != null) {
            this.getView().getControl("issuedevice").getModel().setValue("issuedevice", defaultDev.getString("equipmentno"));
        }
    }

    /**
     * 可选择组织发生变化时，开票机下拉列表随之发生变化。
     *
     * @param e 当前值
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only changes to the multi-select org field rebuild the device list. Each changed value
        // is a collection whose rows hold the selected org under fbasedataid.
        String propertyName = e.getProperty().toString();
        if (ORG.equals(propertyName)) {
            ChangeData[] set = e.getChangeSet();
            HashSet<Object> idSet = new HashSet<>();

            for (ChangeData changeData : set) {
                DynamicObjectCollection collection = (DynamicObjectCollection) changeData.getNewValue();
                if (collection.size() > 0) {
                    for (int i = 0; i < collection.size(); i++) {
                        idSet.add(((DynamicObject) ((DynamicObject) collection.get(i)).get("fbasedataid")).getPkValue());
                    }
                }
            }
            // When every org is deselected, idSet stays empty and the combo keeps its previous
            // items.
            if (idSet.size() > 0) {
                Object[] idSetArr = idSet.toArray();
                QFilter idsFilter = new QFilter("id", "in", idSetArr);
                filterAndSetComboItem(idsFilter);

                // For the golden-tax report plugin, seller tax number and name follow the first id
                // in the array.
                if (getPluginName().contains("SimGoldenTaxReportFormPlugin")) {
                    initSellTaxNoAndNameFilter(Long.parseLong(idSetArr[0].toString()));
                }
            }
        }
    }

    /**
     * Returns true when both dates are empty or form a valid range, and false after showing a tip
     * otherwise. A single date alone fails. The span check runs first: with an end date on the
     * 15th of a month, the bound is the 15th one year earlier. A start one day before that bound
     * is rejected, and a start on the bound itself passes. The order check and the
     * start-not-in-the-future check come next.
     */
    protected boolean timeVerify(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        Date startDate = filter.getDate("startdate");
        Date endDate = filter.getDate("enddate");
        if (null == startDate && null == endDate) {
            return true;
        }
        if (null != startDate && null != endDate) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(endDate);
            calendar.add(Calendar.YEAR, -1);
            Date oneYearAgo = calendar.getTime();
            if (oneYearAgo.after(startDate)) {
                getView().showTipNotification(ResManager.loadKDString("查询时间段不能超过一年", "AbstractReportPlugin_2", "imc-sim-formplugin"), 3000);
                return false;
            }
            if (startDate.after(endDate)) {
                getView().showTipNotification(ResManager.loadKDString("开始日期需小于结束日期", "AbstractReportPlugin_3", "imc-sim-formplugin"), 3000);
                return false;
            }
            if (startDate.after(new Date())) {
                getView().showTipNotification(ResManager.loadKDString("开始日期需小于当前时间", "AbstractReportPlugin_4", "imc-sim-formplugin"), 3000);
                return false;
            }
            return true;
        }

        getView().showTipNotification(ResManager.loadKDString("查询时间段需同时选择或则同时不选", "AbstractReportPlugin_1", "imc-sim-formplugin"), 3000);
        return false;
    }


    /**
     * An orgid of 0 means the current request org. epinfo.number and epinfo.name are read from the
     * loaded bdm_org record into the seller filter fields.
     */
    protected void initSellTaxNoAndNameFilter(long orgid) {
        if (orgid == 0) {
            orgid = RequestContext.get().getOrgId();
        }
        DynamicObject object = (DynamicObject) BusinessDataServiceHelper.loadSingle(orgid, "bdm_org");
        this.getModel().setValue("seller_taxno", object.getString("epinfo.number"));
        this.getModel().setValue("seller_name", object.getString("epinfo.name"));

    }

    /**
     * Defaults the range to the first day of the current month; initEndDayFilter completes it with
     * today.
     */
    protected void initStartDayFilter() {
        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(new Date());
        this.getModel().setValue("startdate", firstDateOfMonth);
    }

    protected void initEndDayFilter() {
        this.getModel().setValue("enddate", new Date());
    }

    protected void initBaseOrgParamFilter() {
        QFilter idFilter = new QFilter("id", "=", RequestContext.get().getOrgId());
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_org", "id,name", idFilter.toArray());
        if (null != load && load.length > 0) {
            // The org field is multi-select, so the id is wrapped in an array.
            this.getModel().setValue("org", new Object[]{load[0].getPkValue()});
        }
    }

    /**
     * Loads bdm_org_tree_list rows that are at level 0 or whose status is not C. Each row is
     * rewritten as an enabled, non-leaf level-1 node with status C, named from basename. Its
     * parent is a new object carrying the id from parentid, or -1 when parentid is empty. All rows
     * are saved in one call at the end.
     */
    protected void repairOrgData() {
        QFilter levelFilter = new QFilter("level", "=", 0L).or(new QFilter("status", "!=", "C"));
        String fields = "id,parentid,basename,parent,name,level,isleaf,status,enable";
        DynamicObject[] ids = BusinessDataServiceHelper.load("bdm_org_tree_list", fields, levelFilter.toArray());
        if (null != ids && ids.length > 0) {
            for (DynamicObject org : ids) {
                DynamicObject orgParent = BusinessDataServiceHelper.newDynamicObject("bdm_org_tree_list");
                String parentId = org.getString("parentid");
                if (StringUtils.isEmpty(parentId)) {
                    parentId = "-1";
                }
                orgParent.set("id", Long.parseLong(parentId));

                org.set("parent", orgParent);
                org.set("name", org.getString("basename"));
                org.set("level", 1);
                org.set("isleaf", 0);
                org.set("status", "C");
                org.set("enable", "1");

            }
        }
        SaveServiceHelper.save(ids);
    }

    /**
     * 组织名称
     *
     * @param orgName
     */
    protected QFilter getOrgNameFilter(String orgName) {
        // Returns null when no bdm_org has exactly this name, so callers must check for null
        // before combining the result. Otherwise it matches the orgid of every org with that name.
        QFilter nameFilter = new QFilter("name", "=", orgName);
        DynamicObject[] objs = BusinessDataServiceHelper.load("bdm_org", "id", nameFilter.toArray());
        if (null == objs || 0 == objs.length) {
            return null;
        }
        Object[] ids = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            ids[i] = objs[i].get("id");
        }
        return new QFilter("orgid", "in", ids);
    }

    /**
     * Both dates must be present to be used. If either is missing, both are replaced by the first
     * day of the current month and the end of today. The end is moved to the end of its day, so a
     * range ending on a given date still covers that day's issue times under the strict less-than
     * test.
     */
    protected QFilter getDateFilter(Date startDate, Date endDate) {
        if (null != startDate && null != endDate) {
            endDate = DateUtils.getDayEnd(endDate);
        } else {
            Date now = new Date();
            startDate = DateUtils.getFirstDateOfMonth(now);
            endDate = DateUtils.getDayEnd(now);
        }
        QFilter startFilter = new QFilter("issuetime", ">=", startDate);
        QFilter endFilter = new QFilter("issuetime", "<", endDate);
        return startFilter.and(endFilter);
    }

}
