// Stand-in of the Kingdee platform (kd.bos): workflow queries; the running processes are the stored rows of "wf_bizprocessstatus" (businesskey, currentnodename, participantname).
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.BizProcessStatus;

public class WorkflowServiceHelper {

    private static final Log LOG = LogFactory.getLog(WorkflowServiceHelper.class);

    /** Shows the process chart of a bill on a page; the stand-in draws no chart, it logs where the bill's process stands. */
    public static void viewFlowchart(String pageId, Object businessKey) {
        List<BizProcessStatus> nodes = getBizProcessStatus(new String[]{String.valueOf(businessKey)}).get(String.valueOf(businessKey));
        StringBuilder text = new StringBuilder();
        for (BizProcessStatus node : nodes == null ? new ArrayList<BizProcessStatus>() : nodes) {
            text.append(' ').append(node.getCurrentNodeName()).append('/').append(node.getParticipantName());
        }
        LOG.info("flowchart of " + businessKey + " on page " + pageId + ":" + (text.length() == 0 ? " no running process" : text.toString()));
    }

    /** The process status of each bill that has a running process, by bill id. */
    public static Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
        Map<String, List<BizProcessStatus>> result = new HashMap<>();
        for (String businessKey : businessKeys) {
            List<BizProcessStatus> nodes = new ArrayList<>();
            for (DynamicObject row : DataStore.select("wf_bizprocessstatus", new QFilter("businesskey", "=", businessKey).toArray())) {
                nodes.add(new BizProcessStatus(row.getString("currentnodename"), row.getString("participantname")));
            }
            if (!nodes.isEmpty()) {
                result.put(businessKey, nodes);
            }
        }
        return result;
    }
}
