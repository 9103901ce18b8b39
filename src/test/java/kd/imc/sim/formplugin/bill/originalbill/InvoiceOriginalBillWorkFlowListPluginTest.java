/*
 * Runs the workflow example and checks each bill's merged label. Bills in approval show their
 * approval node, followed by the approvers when any are named. Bill 3, in status D, shows an empty
 * label.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static kd.imc.sim.formplugin.bill.matchbill.NegativeBillMatchListPluginTest.runExample;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class InvoiceOriginalBillWorkFlowListPluginTest {

    @Test
    void listShowsTheApproversOfBillsInApprovalOnly() throws Exception {
        String out = runExample("original-bill-workflow.txt");
        assertTrue(out.contains("{\"id\":1,\"billstatus\":\"B\",\"billno\":\"WF-001\",\"mergelable\":\"财务审批/张三,李四\"}"), out);
        // A node with no named approvers shows the node name alone.
        assertTrue(out.contains("{\"id\":2,\"billstatus\":\"B\",\"billno\":\"WF-002\",\"mergelable\":\"主管审批\"}"), out);
        // Bill 3, in status D, gets an empty label.
        assertTrue(out.contains("{\"id\":3,\"billstatus\":\"D\",\"mergelable\":\"\",\"billno\":\"WF-003\"}"), out);
    }
}
