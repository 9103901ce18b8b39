/*
 * Drives a list of summary records, filtered by a month field and a multi-select org field, and
 * keeps that filter in step with the user's view permission on orgs. Changes to either filter
 * field, and the confirm, cancel, query and btn_refresh toolbar items, all funnel into
 * setListFilter, which rebuilds the list's QFilter and reloads it. Confirm and cancel run platform
 * operations on the selected records. Query calls LqptService once per chosen org's enterprise and
 * replaces that month's stored records for the enterprises that return data. The org F7 and the
 * org_name link both apply permission checks before showing anything.
 */
package kd.imc.sim.formplugin.lqpt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.constant.table.EnterPriseBaseInfoConstant;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.lqpt.model.request.base.summary.SummaryQueryRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.summary.SummaryQueryDetailResponse;
import kd.imc.bdm.lqpt.model.response.base.summary.SummaryQueryResponse;
import kd.imc.bdm.lqpt.service.LqptService;
import kd.imc.sim.common.helper.CheckCurrentOrgHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 乐企汇总确认列表
 */
public class SimLqptSummaryPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        // Routes three kinds of events to this plugin: the org filter's F7 opening, clicks on
        // toolbarap items, and hyperlink clicks in billlistap. None of the handlers below fire
        // unless these registrations run first.
        BasedataEdit basedataEdit = getView().getControl("orgfilter");
        basedataEdit.addBeforeF7SelectListener(this);

        this.addItemClickListeners("toolbarap");

        BillList billList = this.getControl("billlistap");
        billList.addHyperClickListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Uses the view permission item, so the picker offers only orgs whose rows the list filter
        // would also let the user see.
        beforeF7SelectEvent.setCustomQFilters(getOrgFilter(ImcPermItemEnum.ITEM_VIEW));
    }

    /**
     * Returns filters that the caller combines with AND. The permission filter on id is added only
     * when the user lacks all-org permission. The issue-channel filter is always added, so the
     * result holds one or two entries.
     */
    public List<QFilter> getOrgFilter(ImcPermItemEnum permItem) {
        // 1.根据权限过滤有对应权限的组织
        List<QFilter> list = new ArrayList<>(4);
        // Looks up permitted orgs for the current user in app "sim" on form sim_lqpt_summary, for
        // whichever permission item the caller passes.
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getAllPermOrgs(Long.parseLong(RequestContext.get().getUserId()),
                "sim", "sim_lqpt_summary", permItem.getPermId());
        if (!userHasPermOrgs.hasAllOrgPerm()) {
            list.add(new QFilter("id", QCP.in, userHasPermOrgs.getHasPermOrgs()));
        }
        // 2.根据开票渠道过滤组织
        DynamicObjectCollection epInfos = QueryServiceHelper.query("bdm_enterprise_baseinfo", "id",
                new QFilter("issuechannel", QCP.in, EnterPriseBaseInfoConstant.LQPT_CHANNEL).toArray());
        if (CollectionUtils.isEmpty(epInfos)) {
            // When no enterprise has a channel in LQPT_CHANNEL, this always-false condition
            // empties the picker instead of leaving it unfiltered.
            list.add(new QFilter("1", QCP.equals, "-1"));
        } else {
            // Resolves the channel-qualified enterprises to the bdm_org rows whose epinfo points
            // at them; only those org ids are allowed.
            DynamicObjectCollection orgs = QueryServiceHelper.query("bdm_org", "id",
                    new QFilter("epinfo", QCP.in, epInfos.stream().map(epInfo -> epInfo.get("id")).toArray()).toArray());
            list.add(new QFilter("id", QCP.in, orgs.stream().map(org -> org.get("id")).toArray()));
        }

        return list;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Defaults the month to one month before today and the org to the user's current org.
        // setListFilter widens the month to the whole calendar month.
        getModel().setValue("summarymonthfilter", DateUtils.addMonth(new Date(), -1));
        getModel().setValue("orgfilter", new Object[]{RequestContext.get().getOrgId()});
        setListFilter();
    }

    /**
     * Starts from the always-true "1 = 1" so that month and org conditions can be chained onto it
     * with and. Example: a month value of the 15th covers the first through the last date of that
     * month. The org part has four cases. With orgs selected and no all-org permission, the
     * selection is cut down to permitted orgs. With orgs selected and all-org permission, the
     * selection is used as is. With nothing selected and no all-org permission, only permitted
     * orgs are shown. With nothing selected and all-org permission, no org condition is added.
     */
    protected void setListFilter() {
        // 1.汇总月份筛选
        QFilter qFilter = new QFilter("1", QCP.equals, 1);
        Date summaryMonth = (Date) getModel().getValue("summarymonthfilter");
        if (summaryMonth != null) {
            qFilter.and("summarymonth", QCP.large_equals_than, DateUtils.getFirstDateOfMonth(summaryMonth))
                    .and("summarymonth", QCP.less_equals_than, DateUtils.getLastDateOfMonth(summaryMonth));
        }
        // 2.组织筛选
        MulBasedataDynamicObjectCollection orgs = (MulBasedataDynamicObjectCollection) getModel().getValue("orgfilter");
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getAllPermOrgs(Long.parseLong(RequestContext.get().getUserId()),
                "sim", "sim_lqpt_summary", ImcPermItemEnum.ITEM_VIEW.getPermId());
        if (CollectionUtils.isNotEmpty(orgs)) {
            if (!userHasPermOrgs.hasAllOrgPerm()) {
                // Reads each multi-select entry's fbasedataid_id. Example: selecting orgs 1 and 2
                // with permission on 2 only leaves {2}.
                Set<Long> orgIds = orgs.stream().map(org -> DynamicObjectUtil.getDynamicObjectLongValue(org.get("fbasedataid_id")))
                        .filter(orgId -> userHasPermOrgs.getHasPermOrgs().contains(orgId)).collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(orgIds)) {
                    qFilter.and(OrgHelper.getIdFilter(orgIds, "org"));
                } else {
                    // 所选组织均无权限，不返回数据
                    qFilter.and("1", QCP.equals, -1);
                }
            } else {
                qFilter.and(OrgHelper.getIdFilter(orgs.stream().map(org -> DynamicObjectUtil.getDynamicObjectLongValue(org.get("fbasedataid_id"))).collect(Collectors.toSet()), "org"));
            }
        } else if (!userHasPermOrgs.hasAllOrgPerm()) {
            qFilter.and(OrgHelper.getIdFilter(userHasPermOrgs.getHasPermOrgs(), "org"));
        }
        FilterParameter fp = new FilterParameter();
        fp.setFilter(qFilter);
        BillList billList = (BillList) this.getControl("billlistap");
        billList.setFilterParameter(fp);
        // Drops the old selection before reloading, so the toolbar actions never act on rows
        // picked under the previous filter.
        billList.clearSelection();
        billList.refreshData();
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("summarymonthfilter".equals(e.getProperty().getName()) ||
                "orgfilter".equals(e.getProperty().getName())) {
            setListFilter();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Confirm and cancel share the same loading and messaging code. Only the permission item
        // and the operation key differ between them.
        if ("summary_confirm".equals(evt.getItemKey()) || "summary_cancel".equals(evt.getItemKey())) {
            BillList billList = this.getControl("billlistap");
            Object[] summaryIds = billList.getSelectedRows().getPrimaryKeyValues();
            if (summaryIds.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SimLqptSummaryPlugin_0", "imc-sim-formplugin", new Object[0]));
                return;
            }
            // Loads every field listed by PropertieUtil, so the operation receives complete
            // records rather than the list's column subset.
            DynamicObject[] summaryArr = BusinessDataServiceHelper.load("sim_lqpt_summary",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_lqpt_summary"),
                    OrgHelper.getIdFilter(Arrays.stream(summaryIds).collect(Collectors.toSet())).toArray());
            OperationResult operationResult;
            if ("summary_confirm".equals(evt.getItemKey())) {
                // Checks the loaded records against SUMMARY_CONFIRM before the operation runs. The
                // cancel branch does the same with SUMMARY_CANCEL.
                CheckCurrentOrgHelper.checkSelectRowsCurrentAuthor(this, ImcPermItemEnum.SUMMARY_CONFIRM, "sim_lqpt_summary", summaryArr);
                operationResult = OperationServiceHelper.executeOperate("summary_confirm", "sim_lqpt_summary", summaryArr, null);

            } else {
                CheckCurrentOrgHelper.checkSelectRowsCurrentAuthor(this, ImcPermItemEnum.SUMMARY_CANCEL, "sim_lqpt_summary", summaryArr);
                operationResult = OperationServiceHelper.executeOperate("summary_cancel", "sim_lqpt_summary", summaryArr, null);
            }
            // On failure, shows OperationConstant's message built from the result. On success,
            // fills the "%s成功。" template with the action's label.
            if (!operationResult.isSuccess()) {
                this.getView().showErrorNotification(OperationConstant.getErrorMsg(operationResult));
            } else {
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%s成功。", "SimLqptSummaryPlugin_4", "imc-sim-formplugin", new Object[0]),
                        "summary_confirm".equals(evt.getItemKey()) ?
                                ResManager.loadKDString("汇总确认", "SimLqptSummaryPlugin_5", "imc-sim-formplugin", new Object[0]) :
                                ResManager.loadKDString("取消确认", "SimLqptSummaryPlugin_6", "imc-sim-formplugin", new Object[0])));
            }
        } else if ("summary_query".equals(evt.getItemKey())) {
            // 查询历史汇总
            Date summaryMonth = (Date) getModel().getValue("summarymonthfilter");
            // Requires a month no later than the first of the current month. Example: on the 20th
            // of a month, a date in the previous month passes, while the 10th of the current month
            // is rejected.
            if (summaryMonth == null || summaryMonth.after(DateUtils.getFirstDateOfMonth(new Date()))) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择非本月的汇总月份", "SimLqptSummaryPlugin_1", "imc-sim-formplugin", new Object[0]));
                return;
            }
            MulBasedataDynamicObjectCollection orgs = (MulBasedataDynamicObjectCollection) getModel().getValue("orgfilter");
            if (CollectionUtils.isEmpty(orgs)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择组织", "SimLqptSummaryPlugin_2", "imc-sim-formplugin", new Object[0]));
                return;
            }
            Set<Long> orgIds = orgs.stream().map(org -> DynamicObjectUtil.getDynamicObjectLongValue(org.get("fbasedataid_id"))).collect(Collectors.toSet());
            // Stops at the first chosen org lacking SUMMARY_QUERY permission and names it using
            // its bos_org name. In that case no remote call is made for any org.
            for (Long orgId : orgIds) {
                if (!PermissionHelper.checkOrgPermission(this, ImcPermItemEnum.SUMMARY_QUERY, "sim_lqpt_summary", orgId)) {
                    DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("您没有%1$s组织的%2$s权限，请重新选择数据", "SimLqptSummaryPlugin_3", "imc-sim-formplugin", new Object[0]), org.getString("name"),
                            ImcPermItemEnum.SUMMARY_QUERY.getDescription()));
                    return;
                }
            }
            // If querySummaryInfo throws, the success tip and the list refresh below are both
            // skipped.
            querySummaryInfo(orgIds, summaryMonth);
            this.getView().showSuccessNotification(ResManager.loadKDString("历史汇总查询成功", "SimLqptSummaryPlugin_7", "imc-sim-formplugin", new Object[0]));
        } else if ("new".equals(evt.getItemKey())) {
            // Opens a blank sim_lqpt_summary bill in a new main tab. The close callback is keyed
            // by the same form id.
            BillShowParameter listParam = new BillShowParameter();
            listParam.setStatus(OperationStatus.ADDNEW);
            listParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            listParam.setFormId("sim_lqpt_summary");
            listParam.setCloseCallBack(new CloseCallBack(this, "sim_lqpt_summary"));
            this.getView().showForm(listParam);
        }
        // Every key listed here reloads the list so it reflects the changed data. The "new" key
        // does not, and neither does an early return above.
        if ("summary_confirm".equals(evt.getItemKey()) || "summary_cancel".equals(evt.getItemKey()) ||
                "summary_query".equals(evt.getItemKey()) || "btn_refresh".equals(evt.getItemKey())
        ) {
            setListFilter();
        }
    }

    /**
     * Maps the org ids to enterprise ids through bdm_org.epinfo and keeps only enterprises whose
     * issue channel is in LQPT_CHANNEL. Each such enterprise gets one request. Its number is sent
     * as both nsrsbh and xsfnsrsbh, its leqiid as ptbh, and the month as "yyyy-MM".
     */
    private void querySummaryInfo(Set<Long> orgIds, Date summaryMonth) {
        // 查询当前选择的组织关联的企业信息
        DynamicObject[] orgs = BusinessDataServiceHelper.load(
                "bdm_org", "epinfo", OrgHelper.getIdFilter(orgIds).toArray());
        Set<Long> epInfoIds = Arrays.stream(orgs).map(org -> DynamicObjectUtil.getDynamicObjectLongValue(org.get("epinfo"))).collect(Collectors.toSet());
        // 只保留开票渠道为乐企的企业
        DynamicObject[] epInfos = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo", String.join(",",
                "issuechannel", "number", "enterpriserole", "leqiid")
                , OrgHelper.getIdFilter(epInfoIds).and("issuechannel", QCP.in, EnterPriseBaseInfoConstant.LQPT_CHANNEL).toArray());

        // Only the first detail of each response becomes a new sim_lqpt_summary object. Records
        // are gathered here and saved together after the loop ends.
        List<DynamicObject> summaryList = new ArrayList<>(epInfos.length);
        //调用远程获取汇总结果
        LqptService lqptService = new LqptService();
        for (DynamicObject epInfo : epInfos) {
            SummaryQueryRequest queryRequest = new SummaryQueryRequest();
            queryRequest.setNsrsbh(epInfo.getString("number"));
            queryRequest.setXsfnsrsbh(epInfo.getString("number"));
            // Enterprises with no bdm_enterprise_info row are skipped silently, because zgswskfjdm
            // cannot be filled for them.
            DynamicObject ep = BusinessDataServiceHelper.loadSingle("bdm_enterprise_info", "zgswskfjdm", new QFilter("epinfo", QCP.equals, epInfo.getPkValue()).toArray());
            if (ep == null) {
                continue;
            }
            queryRequest.setXsfsjswjgdm(ep.getString("zgswskfjdm"));
            queryRequest.setPtbh(epInfo.getString("leqiid"));
            queryRequest.setYf(DateUtils.format(summaryMonth, "yyyy-MM"));
            LqptResponse send = lqptService.send(queryRequest);
            // A single failed response aborts the whole loop with the service's description.
            // Because the delete and save come later, nothing stored has changed at that point.
            if (!send.success()) {
                //返回信息申请失败
                throw new KDBizException(send.getDescription());
            }
            SummaryQueryResponse response = (SummaryQueryResponse) send.getData();
            List<SummaryQueryDetailResponse> list = response.getFphzqrxxList();
            if (!CollectionUtils.isEmpty(list)) {
                // Copies the first detail bean's matching fields onto a fresh sim_lqpt_summary
                // object.
                DynamicObject summary = DynamicObjectUtil.bean2DynamicObject(list.get(0),
                        BusinessDataServiceHelper.newDynamicObject("sim_lqpt_summary"));
                // Status "1" makes hyperLinkClick open these records read-only.
                summary.set("summarystatus", "1");
                summary.set("epinfo", epInfo.getPkValue());
                // Sets org from the tax number through TaxUtils rather than from the caller's org
                // ids. The month is taken from the response's yf, not from the requested month.
                summary.set("org", TaxUtils.getOrgDynamicObjectByTaxNo(epInfo.getString("number")));
                summary.set("enterpriserole", epInfo.getString("enterpriserole"));
                summary.set("summarymonth", DateUtils.handleDate(list.get(0).getYf()));
                summaryList.add(summary);
            }
        }
        // When no enterprise returned details, existing records are left untouched.
        if (CollectionUtils.isNotEmpty(summaryList)) {
            // 删除这些企业该月份已有的汇总记录后重新保存
            Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(summaryMonth);
            // Deletes only within the half-open range from the first of the month to the first of
            // the next month. Example: any date in April gives April 1 up to, but not including,
            // May 1. The delete is also limited to enterprises that returned a record, so other
            // enterprises keep their rows.
            QFilter qFilter = new QFilter("summarymonth", QCP.large_equals_than, firstDateOfMonth)
                    .and("summarymonth", QCP.less_than, DateUtils.getFirstDateOfMonth(DateUtils.addMonth(summaryMonth, 1)))
                    .and("epinfo", QCP.in, summaryList.stream().map(summary -> DynamicObjectUtil.getDynamicObjectLongValue(summary.get("epinfo"))).toArray());
            // Deletes before saving, so each enterprise ends up with the fresh record for that
            // month. The two calls are separate service calls.
            DeleteServiceHelper.delete("sim_lqpt_summary", qFilter.toArray());
            ImcSaveServiceHelper.save(summaryList);
        }
    }

    /**
     * Reacts only to the org_name column. It loads the clicked record to choose the mode: VIEW
     * when summarystatus is "1" or when the user lacks ITEM_EDIT on the record's org, and EDIT
     * otherwise.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        String fieldName = args.getFieldName();
        if ("org_name".equals(fieldName)) {
            BillList billList = this.getView().getControl("billlistap");
            // Uses the row that was current when the click happened; its primary key identifies
            // both the record to load and the bill to open.
            ListSelectedRow row = billList.getCurrentSelectedRowInfo();
            DynamicObject summary = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "sim_lqpt_summary");
            BillShowParameter listParam = new BillShowParameter();
            listParam.setPkId(row.getPrimaryKeyValue());
            String summaryStatus = summary.getString("summarystatus");
            boolean hasAuth = PermissionHelper.checkOrgPermission(this, ImcPermItemEnum.ITEM_EDIT, "sim_lqpt_summary",
                    DynamicObjectUtil.getDynamicObjectLongValue(summary.get("org")));
            if ("1".equals(summaryStatus) || !hasAuth) {
                listParam.setStatus(OperationStatus.VIEW);
            } else {
                listParam.setStatus(OperationStatus.EDIT);
            }
            listParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            listParam.setFormId("sim_lqpt_summary");
            getView().showForm(listParam);
        }
    }
}
