/*
 * Edits auto-issue configuration records (sim_auto_issue_config) as grid rows, each pairing a use
 * organization with a reason. When the form opens, it loads the records the user's organization
 * permissions allow, fills the grid and stores their org ids in the comma-joined "orgpks" field,
 * which save treats as the baseline. Save runs under a distributed lock and a transaction. It
 * validates the rows, deletes records for baseline orgs no longer in the grid, deletes and
 * re-inserts a record for every org still in the grid, then rewrites orgpks. The same permission
 * filter also restricts the organization picker.
 */
package kd.imc.sim.formplugin.issuing;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

public class AutoIssueConfigPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static Log LOGGER = LogFactory.getLog(AutoIssueConfigPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        QFilter filter = getFilter("useorg");
        DynamicObject[] configs = BusinessDataServiceHelper.load("sim_auto_issue_config", PropertieUtil.getAllPropertiesSplitByComma("sim_auto_issue_config", true), filter.toArray());
        // With no records, orgpks is left unset, so a later save with an empty grid has no
        // baseline and deletes nothing.
        if (configs.length > 0) {
            StringBuilder builder = new StringBuilder();
            for (DynamicObject config : configs) {
                int index = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("useorg", config.getDynamicObject("useorg"), index);
                long pk = config.getDynamicObject("useorg").getLong("id");
                // Each id gets a trailing comma, e.g. "101,205,"; String.split drops the trailing
                // empty piece, so saving later reads back ["101","205"].
                builder.append(pk).append(',');

                String reason = config.getString("reason");
                this.getModel().setValue("reason", reason, index);
            }
            this.getModel().setValue("orgpks", builder.toString());
        }
    }

    /**
     * With all-org permission the filter is the always-true 1 = 1; otherwise it is an "in" over
     * the permitted org ids. The caller names the column: useorg when querying config records, id
     * when filtering the organization records themselves.
     */
    private QFilter getFilter(String orgField) {
        HasPermOrgResult userHasPermOrg = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
        QFilter filter;
        if (userHasPermOrg .hasAllOrgPerm()) {
            filter = new QFilter("1", "=", 1);
        } else {
            List<Long> hasPermOrgs = userHasPermOrg.getHasPermOrgs();
            filter = new QFilter(orgField, "in", hasPermOrgs.toArray());
        }
        return filter;
    }

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap", "advcontoolbarap");
        BasedataEdit useOrg = this.getView().getControl("useorg");
        useOrg.addBeforeF7SelectListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "save":
                // The lock key is fixed, so saves of this form by all users are serialized; a save
                // that cannot get the lock within tryLock(10L) only shows a busy tip and changes
                // nothing.
                String lockKey = "autoIssueConfigKey";
                try (DLock lock = DLock.create(lockKey)) {
                    if (lock.tryLock(10L)) {
                        try (TXHandle tx = TX.required()) {
                            try {
                                saveConfig();
                            } catch (Exception e) {
                                // Marking rollback before rethrowing undoes the deletes in
                                // saveConfig if a later step fails. The outer catch then logs the
                                // exception and shows its message, including validation messages
                                // from checkEntry.
                                tx.markRollback();
                                throw e;
                            }
                        }
                    } else {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("系统繁忙,请稍后再试", "AutoIssueConfigPlugin_0", "imc-sim-formplugin", new Object[0]));
                    }
                } catch (Exception e) {
                    LOGGER.error(lockKey + e.getMessage(), e);
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败：%s", "AutoIssueConfigPlugin_6", "imc-sim-formplugin", new Object[0]), e.getMessage()));
                }
                break;
            default:
                break;
        }
        // Runs for every toolbar item, save included.
        super.itemClick(evt);
    }

    private void saveConfig() {
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
        String orgStr = (String) this.getModel().getValue("orgpks");
        String[] oriOrgPks = null;
        // An empty grid means every baseline org's record is removed: the keep-list passed in is
        // empty.
        if (entry.size() == 0) {
            //删除数据
            if (StringUtils.isNotBlank(orgStr)) {
                oriOrgPks = orgStr.split(",");
                deleteOrgData(oriOrgPks, new ArrayList<>());

            }
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("保存成功", "AutoIssueConfigPlugin_2", "imc-sim-formplugin", new Object[0]));
            return;
        }

        // Validation throws on the first bad row, before any delete runs, so invalid input leaves
        // stored data untouched.
        Map<String, Object> resultMap = checkEntry(entry);

        if (StringUtils.isNotBlank(orgStr)) {
            oriOrgPks = orgStr.split(",");
        }

        //删除数据
        List<Object> orgPks = (List<Object>) resultMap.get("orgPks");
        // Removes baseline orgs that the user dropped from the grid.
        deleteOrgData(oriOrgPks, orgPks);

        // Records for orgs still in the grid are deleted too and re-created below. Together with
        // the previous step, the stored set for these orgs ends up matching the grid rows.
        QFilter deleteFilter = new QFilter("useorg", "in", orgPks.toArray());
        DeleteServiceHelper.delete("sim_auto_issue_config", deleteFilter.toArray());

        List<Object> newList = (List<Object>) resultMap.get("newList");
        // checkEntry adds every row it accepts, so this list has one entry per grid row.
        if (newList.size() > 0) {
            List<DynamicObject> dbNewConfigs = new ArrayList<>();
            DynamicObject autoIssueConfig;
            for (Object obj : newList) {
                DynamicObject config = (DynamicObject) obj;
                autoIssueConfig  = BusinessDataServiceHelper.newDynamicObject("sim_auto_issue_config");
                String reason = config.getString("reason");
                autoIssueConfig.set("reason", reason);
                autoIssueConfig.set("useorg", config.getDynamicObject("useorg"));
                // Records are re-created, so creation time and creator are reset to this save on
                // every save, not only on the first.
                autoIssueConfig.set("createtime", new Date());
                autoIssueConfig.set("modifytime", new Date());
                autoIssueConfig.set("createrfield", Long.parseLong(RequestContext.get().getUserId()));
                autoIssueConfig.set("modifierfield", Long.parseLong(RequestContext.get().getUserId()));
                dbNewConfigs.add(autoIssueConfig);
            }
            SaveServiceHelper.save(dbNewConfigs.toArray(new DynamicObject[0]));
            StringBuilder builder = new StringBuilder();
            for (DynamicObject config : dbNewConfigs) {
                long pk = config.getDynamicObject("useorg").getLong("id");
                builder.append(pk).append(',');
            }
            // The saved orgs become the baseline the next save compares against.
            this.getModel().setValue("orgpks", builder.toString());
        }
        this.getView().showSuccessNotification(
                ResManager.loadKDString("保存成功", "AutoIssueConfigPlugin_2", "imc-sim-formplugin", new Object[0]));
    }

    /**
     * Deletes baseline orgs that are absent from the kept list. For example, baseline "101,205,"
     * and grid orgs [101, 330] delete only 205. A null baseline returns at once.
     */
    private void deleteOrgData(String[] oriOrgPks, List<Object> orgPks) {
        if (oriOrgPks == null)
            return;

        List<Object> oriPks = new ArrayList<>();
        for (String oriOrgPk : oriOrgPks) {
            // Parsed to Long so set lookups match the Long ids that checkEntry collects; the
            // strings would never be equal to them.
            oriPks.add(Long.parseLong(oriOrgPk));
        }

        Set<Object> orgSet = new HashSet<>();
        orgSet.addAll(orgPks);
        List<Object> deleteOrgs = new ArrayList<>();
        for (Object oriPk : oriPks) {
            if (!orgSet.contains(oriPk)) {
                deleteOrgs.add(oriPk);
            }
        }
        if (deleteOrgs.size() > 0) {
            QFilter deleteFilter = new QFilter("useorg", "in", deleteOrgs.toArray());
            DeleteServiceHelper.delete("sim_auto_issue_config", deleteFilter.toArray());
        }
    }

    /**
     * Checks the rows in order and reports 1-based row numbers. It returns the accepted rows under
     * "newList" and their org ids under "orgPks", and throws KDBizException for a missing org, a
     * blank reason or a repeated org.
     */
    private Map<String, Object> checkEntry(DynamicObjectCollection entry) {
        Map<String, Object> resultMap = new HashMap<>();

        List<Object> newList = new ArrayList<>(8);
        List<Object> orgPks = new ArrayList<>(8);

        resultMap.put("newList", newList);
        resultMap.put("orgPks", orgPks);

        //存放组织出现的行索引
        Map<Long, Integer> orgRowIndexMap = new HashMap<>();
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject item = (DynamicObject) entry.get(i);
            DynamicObject org = item.getDynamicObject("useorg");
            if (null == org) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行组织必填", "AutoIssueConfigPlugin_3", "imc-sim-formplugin", new Object[0]), i + 1));
            }
            String reason = item.getString("reason");
            if (StringUtils.isBlank(reason)) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行可重开原因必填", "AutoIssueConfigPlugin_4", "imc-sim-formplugin", new Object[0]), i + 1));
            }
            long orgId = org.getLong("id");
            orgPks.add(orgId);
            newList.add(item);
            // Lists are filled before the duplicate check, but the throw abandons them. For
            // example, org 101 on rows 2 and 5 reports rows 2 and 5.
            if (orgRowIndexMap.containsKey(orgId)) {
                Integer rowSeq = orgRowIndexMap.get(orgId);
                throw new KDBizException(
                        String.format(ResManager.loadKDString("第%1$s行和第%2$s行组织重复", "AutoIssueConfigPlugin_7", "imc-sim-formplugin", new Object[0]), rowSeq,
                                i + 1));
            }
            orgRowIndexMap.put(org.getLong("id"), i + 1);
        }
        return resultMap;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        String name = beforeF7SelectEvent.getProperty().getName();
        // The property name is compared without case, so only the useorg field's picker is
        // filtered.
        if ("useorg".equalsIgnoreCase(name)) {
            // The picker lists organization records directly, so the permission filter is applied
            // to their id column.
            QFilter filter = getFilter("id");
            List<QFilter> filters = new ArrayList<>();
            filters.add(filter);
            beforeF7SelectEvent.setCustomQFilters(filters);
        }
    }
}
