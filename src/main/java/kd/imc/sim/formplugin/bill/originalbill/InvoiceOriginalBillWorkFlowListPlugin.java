/*
 * Fills the "mergelable" column of a bill list with the current workflow node and approvers of
 * rows in audit, and opens the workflow flowchart when that column's link is clicked. A
 * replacement data provider wraps each page fetch, passes the keys of in-audit rows to
 * getNextAuditors, and writes the returned text back into the rows.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.imc.bdm.common.constant.BillStatusEnum;

import org.apache.commons.lang3.StringUtils;

public class InvoiceOriginalBillWorkFlowListPlugin extends AbstractListPlugin {


    private static Log log = LogFactory.getLog(InvoiceOriginalBillWorkFlowListPlugin.class);

    /**
     * Default link handling is cancelled, and the flowchart is shown for the currently selected
     * row, keyed by its primary key.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if ("mergelable".equals(args.getFieldName())) {
            args.setCancel(true);
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            ListSelectedRow row = billList.getCurrentSelectedRowInfo();
            WorkflowServiceHelper.viewFlowchart(getView().getPageId(), row.getPrimaryKeyValue());
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider( new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                // An empty page is returned as is, because the property set below is read from the
                // first row.
                if (rows.size() == 0) {
                    return rows;
                }
                DataEntityPropertyCollection properties = ((DynamicObject)rows.get(0)).getDataEntityType().getProperties();
                if (properties.containsKey("mergelable")) {
                    boolean isQueryAudit = true;
                    // Without a billstatus property the lookup always runs; with it, the lookup
                    // runs only when at least one row on the page is in audit.
                    if (properties.containsKey("billstatus")){
                        isQueryAudit = rows.stream().anyMatch(row -> BillStatusEnum.IN_AUDIT.getCode().equals(row.getString("billstatus")));
                    }
                    if (isQueryAudit){
                        Map<String,String> auditorsMap = getNextAuditors(rows.stream().filter(row ->BillStatusEnum.IN_AUDIT.getCode().equals(row.getString("billstatus")) ).map(row -> (row.getPkValue().toString())).collect(Collectors.toList()));
                        for (DynamicObject row : rows) {
                            // The column is cleared first, so rows that are not in audit, or whose
                            // text comes back blank, show an empty value.
                            row.set("mergelable","");
                            String auditor = auditorsMap.get(row.getPkValue().toString());
                            if (StringUtils.isNotBlank(auditor)){
                                row.set("mergelable",auditor);
                            }
                        }
                    }
                }
                return rows;
            }
        });
    }

    /**
     * Returns one "node/approvers" text per workflow key; an empty key list returns an empty map
     * without calling the workflow service.
     */
    private Map<String, String> getNextAuditors(List<String> pkIds) {
        if (CollectionUtils.isEmpty(pkIds)) {
            return new HashMap<>(1);
        }
        Map<String, String> auditorsMap = new HashMap<>(pkIds.size());
        Map<String, List<BizProcessStatus>> allPro = WorkflowServiceHelper.getBizProcessStatus(pkIds.toArray(new String[0]));
        Set<Map.Entry<String, List<BizProcessStatus>>> entries = allPro.entrySet();
        for (Map.Entry<String, List<BizProcessStatus>> entry : entries) {
            List<BizProcessStatus> node = entry.getValue();
            String nodeName = "";
            StringBuilder participantName = new StringBuilder();
            StringBuilder msg = new StringBuilder();
            try {
                // nodeName ends as the node of the last entry visited. Each non-blank approver is
                // appended with a leading comma, and the loop stops at index 3 only if that entry
                // has an approver. For example, approvers A, B, C, D and E give ",A,B,C,D...".
                for (int i = 0; i < node.size(); i++) {
                    nodeName = node.get(i).getCurrentNodeName();
                    String auditor = node.get(i).getParticipantName();
                    if (!StringUtils.isBlank(auditor)) {
                        participantName.append(',').append(auditor);
                        if (i == 3) {
                            participantName.append("...");
                            break;
                        }
                    }
                }
                // With node N, the example becomes "N/A,B,C,D...", because the first comma is
                // dropped. With no node name, the text stays empty.
                if (StringUtils.isNotBlank(nodeName)) {
                    msg.append(nodeName);
                    if (StringUtils.isNotBlank(participantName)) {
                        msg.append('/').append(participantName.toString().replaceFirst(",",""));
                    }
                }
            } catch (Exception e) {
                log.info("InvoiceOriginalBillWorkFlowListPlugin>>>获取审批人出现异常: " + e.getMessage());
            }
            // Every key that the workflow service returns gets an entry, even when its text is
            // empty.
            auditorsMap.put(entry.getKey(),msg.toString());
        }
        return auditorsMap;
    }

}
