package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

/**
 * 拆分合并工作台的开票结果页：与单据处理工作台相同
 */
public class BillSplitIssueResultTabCustomEvent extends BillIssueResultTabCustomEvent {
}
