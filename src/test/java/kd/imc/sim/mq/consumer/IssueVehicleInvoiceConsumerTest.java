/*
 * Publishes lists of vehicle bill numbers to the issuing queue. It checks whether the consumer
 * acknowledges or discards each message and what it writes to each bill: invoice number, issue
 * status and result text.
 */
package kd.imc.sim.mq.consumer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class IssueVehicleInvoiceConsumerTest {

    @Test
    void issuesQueuedVehicleInvoicesAndDiscardsIssuedOnes() {
        // The second message repeats vehicle_001, already issued by the first, and is discarded
        // instead of acknowledged.
        String out = HostRunner.runScript("seed vehicle/seed.json\n"
                + "mq sim_issue_vehicle_invoice [\"vehicle_001\",\"vehicle_002\",\"vehicle_003\"]\n"
                + "mq sim_issue_vehicle_invoice [\"vehicle_001\"]\n"
                + "dump sim_vatinvoice_vehicles invoiceno,issuestatus,result\n");
        assertTrue(out.contains("ack msg-1"), out);
        assertTrue(out.contains("discard msg-2"), out);
        assertTrue(out.contains("{\"id\":1,\"invoiceno\":\"00000001\",\"issuestatus\":\"0\",\"result\":\"\"}"), out);
        assertTrue(out.contains("{\"id\":2,\"invoiceno\":\"00000002\",\"issuestatus\":\"0\",\"result\":\"\"}"), out);
        // Bills that issue get issuestatus 0 and an empty result, while bill 3 gets issuestatus 2
        // with the tax-check message, even though msg-1 as a whole is acknowledged.
        assertTrue(out.contains("{\"id\":3,\"issuestatus\":\"2\",\"result\":\"税额错误，实际税额13000.00,传入税额13001.00\"}"), out);
    }

    @Test
    void stopsAfterAFailureWhenTheOrgSaysSo() {
        // With the stop-on-error seed added, bill 2 is not issued and records the message for a
        // preceding invoice's failure.
        String out = HostRunner.runScript("seed vehicle/seed.json\nseed vehicle/stop-on-error.json\n"
                + "mq sim_issue_vehicle_invoice [\"vehicle_002\",\"vehicle_003\"]\n"
                + "dump sim_vatinvoice_vehicles issuestatus,result\n");
        assertTrue(out.contains("{\"id\":2,\"issuestatus\":\"2\",\"result\":\"前置发票开票失败导致当前开票失败\"}"), out);
    }
}
