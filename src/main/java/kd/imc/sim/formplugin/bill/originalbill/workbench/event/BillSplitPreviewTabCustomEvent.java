package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

/**
 * 拆分合并工作台的预览页：与单据处理工作台相同
 */
public class BillSplitPreviewTabCustomEvent extends BillPreviewTabCustomEvent {
}
