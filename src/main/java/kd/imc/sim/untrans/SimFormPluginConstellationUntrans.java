package kd.imc.sim.untrans;

import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.List;

/**
 * @description: formPlugin国际化
 **/
public interface SimFormPluginConstellationUntrans {

    //region AbstractRedConfirmBillHandle
    String AbstractRedConfirmBillHandle_0 = /*-=message=-手工处理-=message=-*/"手工处理";
    //endregion

    //region AbstractInvoiceOriginalBillWorkbenchPlugin
    String AbstractInvoiceOriginalBillWorkbenchPlugin_0 = /*-=message=-手工处理-=message=-*/"手工处理";
    //endregion

    //region OriginalBillPluginPreviewIssueControl、InvoiceOriginalBillPlugin
    String OriginalBillPluginPreviewIssueControl_0 = /*-=message=-预览开票-=message=-*/"预览开票";
    String OriginalBillPluginPreviewIssueControl_1 = /*-=message=-作废发票-=message=-*/"作废发票";
    String OriginalBillPluginPreviewIssueControl_2 = /*-=message=-一键开票-=message=-*/"一键开票";
    String InvoiceOriginalBillPlugin_0 = /*-=message=-单据处理-=message=-*/"单据处理";
    String InvoiceOriginalBillPlugin_1 = /*-=message=-作废-=message=-*/"作废";
    String InvoiceOriginalBillPlugin_2 = /*-=message=-红冲-=message=-*/"红冲";
    String InvoiceOriginalBillPlugin_3 = /*-=message=-重开-=message=-*/"重开";
    //endregion

    //region InvoiceOriginalBillSavePlugin类
    String InvoiceOriginalBillSavePlugin_0 = /*-=message=-免税-=message=-*/"免税";
    //endregion

    //region OriginalBillImportPlugin类
    String OriginalBillImportPlugin_0 = /*-=message=-开票申请单导入模板.xlsx-=message=-*/"开票申请单导入模板.xlsx";
    String OriginalBillImportPlugin_1 = /*-=message=-辆-=message=-*/"辆";
    String OriginalBillImportPlugin_2 = /*-=message=-是-=message=-*/"是";
    String OriginalBillImportPlugin_3 = /*-=message=-单价-=message=-*/"单价";
    String OriginalBillImportPlugin_4 = /*-=message=-数量-=message=-*/"数量";
    String OriginalBillImportPlugin_5 = /*-=message=-普通零税率-=message=-*/"普通零税率";
    String OriginalBillImportPlugin_6 = /*-=message=-不征税-=message=-*/"不征税";
    String OriginalBillImportPlugin_7 = /*-=message=-出口退税-=message=-*/"出口退税";
    String OriginalBillImportPlugin_8 = /*-=message=-普通商品行-=message=-*/"普通商品行";
    //endregion

    //region OriginalBillItemsImportPlugin类
    String OriginalBillItemsImportPlugin_0 = /*-=message=-开票申请单明细导入模板.xlsx-=message=-*/"开票申请单明细导入模板.xlsx";
    String OriginalBillItemsImportPlugin_1 = /*-=message=-折扣行-=message=-*/"折扣行";
    String OriginalBillItemsImportPlugin_2 = /*-=message=-不享受-=message=-*/"不享受";
    String OriginalBillItemsImportPlugin_3 = /*-=message=-享受-=message=-*/"享受";
    String OriginalBillItemsImportPlugin_4 = /*-=message=-不含税-=message=-*/"不含税";
    String OriginalBillItemsImportPlugin_5 = /*-=message=-含税-=message=-*/"含税";
    String OriginalBillItemsImportPlugin_6 = /*-=message=-含税单价-=message=-*/"含税单价";
    String OriginalBillItemsImportPlugin_7 = /*-=message=-开票申请单明细.xlsx-=message=-*/"开票申请单明细.xlsx";
    //endregion

    //region InvoicePreviewElePlugin类
    String InvoicePreviewElePlugin_0 = /*-=message=- --成品油-=message=-*/" --成品油";
    String InvoicePreviewElePlugin_1 = /*-=message=- --建筑服务-=message=-*/" --建筑服务";
    String InvoicePreviewElePlugin_2 = /*-=message=--货物运输服务-=message=-*/"--货物运输服务";
    String InvoicePreviewElePlugin_3 = /*-=message=- --不动产租赁服务-=message=-*/" --不动产租赁服务";
    String InvoicePreviewElePlugin_4 = /*-=message=- --不动产销售服务-=message=-*/" --不动产销售服务";
    String InvoicePreviewElePlugin_5 = /*-=message=-（收购）-=message=-*/"（收购）";
    String InvoicePreviewElePlugin_6 = /*-=message=- --旅客运输服务-=message=-*/" --旅客运输服务";
    //endregion

    //region Bgd2OriginalBillPlugin类
    String Bgd2OriginalBillPlugin_0 = /*-=message=-换行-=message=-*/"换行";
    //endregion

    //region InvoiceBatchFileImportPlugin类
    String InvoiceBatchFileImportPlugin_0 = /*-=message=-批量开票导入模板.xlsx-=message=-*/"批量开票导入模板.xlsx";
    String InvoiceBatchFileImportPlugin_1 = /*-=message=-批量开票导入模板-负数普通发票.xlsx-=message=-*/
        "批量开票导入模板-负数普通发票.xlsx";
    String InvoiceBatchFileImportPlugin_2 = /*-=message=-数电批量开票导入模板.xlsx-=message=-*/"数电批量开票导入模板.xlsx";
    String InvoiceBatchFileImportPlugin_3 = /*-=message=-出口免税和其它免税优惠政策-=message=-*/"出口免税和其它免税优惠政策";
    String InvoiceBatchFileImportPlugin_4 = /*-=message=-不征增值税-=message=-*/"不征增值税";
    String InvoiceBatchFileImportPlugin_5 = /*-=message=-即征即退50%-=message=-*/"即征即退50%";
    String InvoiceBatchFileImportPlugin_6 = /*-=message=-即征即退30%-=message=-*/"即征即退30%";
    String InvoiceBatchFileImportPlugin_7 = /*-=message=-按5%简易征收减按1.5%计征-=message=-*/"按5%简易征收减按1.5%计征";
    String InvoiceBatchFileImportPlugin_8 = /*-=message=-稀土产品-=message=-*/"稀土产品";
    String InvoiceBatchFileImportPlugin_9 = /*-=message=-超税负12%即征即退-=message=-*/"超税负12%即征即退";
    String InvoiceBatchFileImportPlugin_10 = /*-=message=-不征税-=message=-*/"不征税";
    String InvoiceBatchFileImportPlugin_11 = /*-=message=-即征即退70%-=message=-*/"即征即退70%";
    String InvoiceBatchFileImportPlugin_12 = /*-=message=-简易征收-=message=-*/"简易征收";
    String InvoiceBatchFileImportPlugin_13 = /*-=message=-按3%简易征收-=message=-*/"按3%简易征收";
    String InvoiceBatchFileImportPlugin_14 = /*-=message=-即征即退100%-=message=-*/"即征即退100%";
    String InvoiceBatchFileImportPlugin_15 = /*-=message=-50%先征后退-=message=-*/"50%先征后退";
    String InvoiceBatchFileImportPlugin_16 = /*-=message=-先征后退-=message=-*/"先征后退";
    String InvoiceBatchFileImportPlugin_17 = /*-=message=-按5%简易征收-=message=-*/"按5%简易征收";
    String InvoiceBatchFileImportPlugin_18 = /*-=message=-超税负8%即征即退-=message=-*/"超税负8%即征即退";
    String InvoiceBatchFileImportPlugin_19 = /*-=message=-100%先征后退-=message=-*/"100%先征后退";
    String InvoiceBatchFileImportPlugin_20 = /*-=message=-超税负3%即征即退-=message=-*/"超税负3%即征即退";
    String InvoiceBatchFileImportPlugin_21 = /*-=message=-数电票-=message=-*/"数电票";
    String InvoiceBatchFileImportPlugin_22 = /*-=message=-企业-=message=-*/"企业";
    String InvoiceBatchFileImportPlugin_23 = /*-=message=-个人-=message=-*/"个人";
    //endregion

    //region InvoiceBatchPlugin类
    String InvoiceBatchPlugin_0 = /*-=message=-开票人不能为空-=message=-*/"开票人不能为空";
    //endregion

    //region RedInfoListPlugin类
    String RedInfoListPlugin_0 = /*-=message=-成功-=message=-*/"成功";
    //endregion

    //region ExportInvoiceDialogPlugin类
    String[] ExportInvoiceDialogPlugin_0 = {              /*-=message=-序号-=message=-*/"序号", /*-=message=-核算组织-=message=-*/
        "核算组织", /*-=message=-发票代码-=message=-*/"发票代码", /*-=message=-发票号码-=message=-*/"发票号码", /*-=message=-购方名称-=message=-*/
        "购方名称", /*-=message=-购方纳税人识别号-=message=-*/"购方纳税人识别号", /*-=message=-购方地址电话-=message=-*/"购方地址电话",
        /*-=message=-购方银行账号-=message=-*/"购方银行账号", /*-=message=-开票类型-=message=-*/"开票类型", /*-=message=-发票状态-=message=-*/"发票状态",
        /*-=message=-发票种类-=message=-*/"发票种类", /*-=message=-征税方式-=message=-*/"征税方式", /*-=message=-扣除额-=message=-*/"扣除额",
        /*-=message=-开票日期-=message=-*/"开票日期", /*-=message=-价税合计-=message=-*/"价税合计", /*-=message=-合计金额-=message=-*/"合计金额",
        /*-=message=-合计税额-=message=-*/"合计税额", /*-=message=-原蓝票代码-=message=-*/"原蓝票代码", /*-=message=-原蓝票号码-=message=-*/"原蓝票号码",
        /*-=message=-开票人-=message=-*/"开票人", /*-=message=-收款人-=message=-*/"收款人", /*-=message=-复核人-=message=-*/"复核人",
        /*-=message=-收票邮箱-=message=-*/"收票邮箱", /*-=message=-收票手机-=message=-*/"收票手机", /*-=message=-设备编号-=message=-*/"设备编号",
        /*-=message=-终端号-=message=-*/"终端号", /*-=message=-设备名称-=message=-*/"设备名称", /*-=message=-发票联次-=message=-*/"发票联次",
        /*-=message=-备注-=message=-*/"备注", /*-=message=-税务组织-=message=-*/"税务组织"};
    String[] ExportInvoiceDialogPlugin_1 = {             /*-=message=-序号-=message=-*/"序号", /*-=message=-核算组织-=message=-*/
        "核算组织", /*-=message=-发票代码-=message=-*/"发票代码", /*-=message=-发票号码-=message=-*/"发票号码", /*-=message=-购方名称-=message=-*/
        "购方名称", /*-=message=-购方纳税人识别号-=message=-*/"购方纳税人识别号", /*-=message=-购方地址电话-=message=-*/"购方地址电话",
        /*-=message=-购方银行账号-=message=-*/"购方银行账号", /*-=message=-开票类型-=message=-*/"开票类型", /*-=message=-发票状态-=message=-*/"发票状态",
        /*-=message=-发票种类-=message=-*/"发票种类", /*-=message=-征税方式-=message=-*/"征税方式", /*-=message=-扣除额-=message=-*/"扣除额",
        /*-=message=-开票日期-=message=-*/"开票日期", /*-=message=-价税合计-=message=-*/"价税合计", /*-=message=-合计金额-=message=-*/"合计金额",
        /*-=message=-合计税额-=message=-*/"合计税额", /*-=message=-原蓝票代码-=message=-*/"原蓝票代码", /*-=message=-原蓝票号码-=message=-*/"原蓝票号码",
        /*-=message=-开票人-=message=-*/"开票人", /*-=message=-收款人-=message=-*/"收款人", /*-=message=-复核人-=message=-*/"复核人",
        /*-=message=-收票邮箱-=message=-*/"收票邮箱", /*-=message=-收票手机-=message=-*/"收票手机", /*-=message=-设备编号-=message=-*/"设备编号",
        /*-=message=-终端号-=message=-*/"终端号", /*-=message=-设备名称-=message=-*/"设备名称", /*-=message=-发票联次-=message=-*/"发票联次",
        /*-=message=-备注-=message=-*/"备注", /*-=message=-税务组织-=message=-*/"税务组织",
        /*-=message=-行性质-=message=-*/"行性质", /*-=message=-商品名称-=message=-*/"商品名称", /*-=message=-规格型号-=message=-*/"规格型号",
        /*-=message=-单位-=message=-*/"单位", /*-=message=-数量-=message=-*/"数量", /*-=message=-单价-=message=-*/"单价",
        /*-=message=-金额-=message=-*/"金额", /*-=message=-税率-=message=-*/"税率", /*-=message=-税额-=message=-*/"税额",
        /*-=message=-税收分类编码-=message=-*/"税收分类编码", /*-=message=-是否享受优惠政策-=message=-*/"是否享受优惠政策",
        /*-=message=-优惠政策内容-=message=-*/"优惠政策内容"};
    String ExportInvoiceDialogPlugin_2 = /*-=message=-正常-=message=-*/"正常";
    String ExportInvoiceDialogPlugin_3 = /*-=message=-税务ukey-=message=-*/"税务ukey";
    String ExportInvoiceDialogPlugin_4 = /*-=message=-税控盘-=message=-*/"税控盘";
    String ExportInvoiceDialogPlugin_5 = /*-=message=-金税盘-=message=-*/"金税盘";
    String ExportInvoiceDialogPlugin_6 = /*-=message=-税控虚拟ukey-=message=-*/"税控虚拟ukey";
    String ExportInvoiceDialogPlugin_7 = /*-=message=-无-=message=-*/"无";
    String ExportInvoiceDialogPlugin_8 = /*-=message=-蓝票-=message=-*/"蓝票";
    String ExportInvoiceDialogPlugin_9 = /*-=message=-红票-=message=-*/"红票";
    String ExportInvoiceDialogPlugin_10 = /*-=message=-普通征税-=message=-*/"普通征税";
    String ExportInvoiceDialogPlugin_11 = /*-=message=-减按计征-=message=-*/"减按计征";
    String ExportInvoiceDialogPlugin_12 = /*-=message=-差额征税-=message=-*/"差额征税";
    String ExportInvoiceDialogPlugin_13 = /*-=message=-对应正数发票代码-=message=-*/"对应正数发票代码";
    //endregion

    //region BlankInvalidInvoicePlugin类
    String BlankInvalidInvoicePlugin_0 = /*-=message=-其他-=message=-*/"其他";
    //endregion

    //region InvoiceImportDialogPlugin类
    String InvoiceImportDialogPlugin_0 = /*-=message=-增值税普通发票导入模板.xlsx-=message=-*/"增值税普通发票导入模板.xlsx";
    String InvoiceImportDialogPlugin_1 = /*-=message=-增值税发票（通行费）导入模板.xlsx-=message=-*/
        "增值税发票（通行费）导入模板.xlsx";
    String InvoiceImportDialogPlugin_2 = /*-=message=-车牌号-=message=-*/"车牌号";
    String InvoiceImportDialogPlugin_3 = /*-=message=-商品名称-=message=-*/"商品名称";
    String InvoiceImportDialogPlugin_4 = /*-=message=-规格型号-=message=-*/"规格型号";
    String InvoiceImportDialogPlugin_5 = /*-=message=-单位-=message=-*/"单位";
    String InvoiceImportDialogPlugin_6 = /*-=message=-数量-=message=-*/"数量";
    String InvoiceImportDialogPlugin_7 = /*-=message=-项目名称-=message=-*/"项目名称";
    String InvoiceImportDialogPlugin_8 = /*-=message=-车牌号-=message=-*/"车牌号";
    //endregion

    //region InvoiceQueryListEditOrgPlugin类
    String InvoiceQueryListEditOrgPlugin_0 = /*-=message=-组织-=message=-*/"组织";
    //endregion

    //region InvoiceQueryListPlugin类
    String InvoiceQueryListPlugin_0 = /*-=message=-下载-=message=-*/"下载";
    String InvoiceQueryListPlugin_1 = /*-=message=-发票号码：-=message=-*/"发票号码：";
    //endregion

    //region InvoiceSyncPlugin类
    String InvoiceSyncPlugin_0 = /*-=message=-不限-=message=-*/"不限";
    String InvoiceSyncPlugin_1 = /*-=message=-发票同步成功-=message=-*/"发票同步成功";
    //endregion

    //region InvoiceAbolishPlugin类
    String InvoiceAbolishPlugin_0 = /*-=message=-发票作废-=message=-*/"发票作废";
    ImmutableSet<String> InvoiceAbolishPlugin_1 = ImmutableSet.<String>builder()
        .add(/*-=message=-填写有误-=message=-*/"填写有误").add(/*-=message=-票面损毁-=message=-*/"票面损毁").add(/*-=message=-打印错误-=message=-*/
            "打印错误").add(/*-=message=-销货退回-=message=-*/"销货退回").add(/*-=message=-销售折让-=message=-*/"销售折让")
        .add(/*-=message=-服务终止-=message=-*/"服务终止").add(/*-=message=-其他-=message=-*/"其他").build();
    String InvoiceAbolishPlugin_2 = /*-=message=-打印错误-=message=-*/"打印错误";
    String InvoiceAbolishPlugin_3 = /*-=message=-打印清单-=message=-*/"打印清单";
    String InvoiceAbolishPlugin_4 = /*-=message=-打印发票-=message=-*/"打印发票";
    //endregion

    //region InvoicePwtPrintListPlugin类
    String InvoicePwtPrintListPlugin_0 = /*-=message=-套打发票-=message=-*/"套打发票";
    String InvoicePwtPrintListPlugin_1 = /*-=message=-套打清单-=message=-*/"套打清单";
    String InvoicePwtPrintListPlugin_2 = /*-=message=-对应正数发票代码:-=message=-*/"对应正数发票代码:";
    String InvoicePwtPrintListPlugin_3 = /*-=message=-正数发票代码-=message=-*/"正数发票代码";
    String InvoicePwtPrintListPlugin_4 = /*-=message=-专用发票信息表编号-=message=-*/"专用发票信息表编号";
    String InvoicePwtPrintListPlugin_5 = /*-=message=- 号码:-=message=-*/" 号码:";
    //endregion

    //region PushInvoiceTask类

    String PushInvoiceTask_0 = /*-=message=-[发票列表]-=message=-*/"[发票列表]";
    String PushInvoiceTask_1 = /*-=message=-[&amp;zip文件下载地址&amp;]-=message=-*/"[&amp;zip文件下载地址&amp;]";
    String PushInvoiceTask_2 = /*-=message=-【金蝶发票云】您申请的发票数据已送达-=message=-*/"【金蝶发票云】您申请的发票数据已送达";
    String PushInvoiceTask_3 = /*-=message=-[&amp;zip文件下载地址&amp;]-=message=-*/"[&amp;zip文件下载地址&amp;]";
    String PushInvoiceTask_4 = /*-=message=-【金蝶发票云】您申请的发票数据已送达-=message=-*/"【金蝶发票云】您申请的发票数据已送达";
    String PushInvoiceTask_5 = /*-=message=-发票压缩包.zip-=message=-*/"发票压缩包.zip";
    String PushInvoiceTask_6 = /*-=message=-未查询到-=message=-*/"未查询到";
    //endregion

    //region SimBillCenterCallBackTask
    String SimBillCenterCallBackTask_0 = /*-=message=-未查询到-=message=-*/"未查询到";
    //endregion

    //region SyncOperaDataTask
    String SyncOperaDataTask_0 = /*-=message=-定时任务同步账单数据-=message=-*/"定时任务同步账单数据";
    //endregion

    //region AbstractRedConfirmBillBatchOp
    String AbstractRedConfirmBillBatchOp_0 = /*-=message=-中-=message=-*/"中";
    //endregion

    //region RedConfirmBillUploadOp
    String RedConfirmBillUploadOp_0 = /*-=message=-该蓝票存在红字信息表-=message=-*/"该蓝票存在红字信息表";
    //endregion

    //region RedConfirmBillSaveValidator类
    String RedConfirmBillSaveValidator_0 = /*-=message=-购买方-=message=-*/"购买方";
    String RedConfirmBillSaveValidator_1 = /*-=message=-交付-=message=-*/"交付";
    String RedConfirmBillSaveValidator_2 = /*-=message=-详见销货清单-=message=-*/"详见销货清单";
    //endregion

    //region RedConfirmBillListPlugin类
    String RedConfirmBillListPlugin_0 = /*-=message=-确认中-=message=-*/"确认中";
    String RedConfirmBillListPlugin_1 = /*-=message=-拒绝中-=message=-*/"拒绝中";
    String RedConfirmBillListPlugin_2 = /*-=message=-撤销中-=message=-*/"撤销中";
    String RedConfirmBillListPlugin_3 = /*-=message=-录入中-=message=-*/"录入中";
    //endregion

    //region RedInfoImportPlugin类
    String RedInfoImportPlugin_0 = /*-=message=-红字信息表导入模板.xlsx-=message=-*/"红字信息表导入模板.xlsx";
    String RedInfoImportPlugin_1 = /*-=message=-税率-=message=-*/"税率";
    //endregion

    //region RedInfoOpenInvoicePlugin类
    String RedInfoOpenInvoicePlugin_0 = /*-=message=-（大写） -=message=-*/"（大写） ";
    String RedInfoOpenInvoicePlugin_1 = /*-=message=- （小写） -=message=-*/" （小写） ";
    //endregion

    //region RedInfoPrintPreviewPlugin
    String RedInfoPrintPreviewPlugin_0 = /*-=message=-销-=message=-*/"销";
    String RedInfoPrintPreviewPlugin_1 = /*-=message=-已抵扣-=message=-*/"已抵扣";
    //endregion

    //region SimAllEleAccountCheckPlugin类
    String SimAllEleAccountCheckPlugin_0 = /*-=message=-（个人）-=message=-*/"（个人）";
    //endregion

    //region SimBuyerReportDataPlugin类
    String SimBuyerReportDataPlugin_0 = /*-=message=-'总计'-=message=-*/"'总计'";
    //endregion

    //region SimBuyerReportFormPlugin类
    String SimBuyerReportFormPlugin_0 = /*-=message=-总计-=message=-*/"总计";
    //endregion

    //region SimGoldenTaxReportDataPlugin类
    String SimGoldenTaxReportDataPlugin_0 = /*-=message=-'未查询到对应的组织'-=message=-*/"'未查询到对应的组织'";
    String SimGoldenTaxReportDataPlugin_1 = /*-=message=-'组织没有配置开票设备'-=message=-*/"'组织没有配置开票设备'";

    String SimGoldenTaxReportDataPlugin_2 = /*-=message=-'组织默认设备[-=message=-*/"'组织默认设备[";

    String SimGoldenTaxReportDataPlugin_3 = /*-=message=-]不在线'-=message=-*/"]不在线'";
    String SimGoldenTaxReportDataPlugin_4 = /*-=message=-'核算组织为空'-=message=-*/"'核算组织为空'";
    String SimGoldenTaxReportDataPlugin_5 = /*-=message=-'暂不支持百望盘，税务UKey对账，请重新选择'-=message=-*/
        "'暂不支持百望盘，税务UKey对账，请重新选择'";
    String SimGoldenTaxReportDataPlugin_6 = /*-=message=-'组织当前选择设备[-=message=-*/"'组织当前选择设备[";
    //endregion

    //region SimGoodsReportDataPlugin类
    String SimGoodsReportDataPlugin_0 = /*-=message=-'小计'-=message=-*/"'小计'";
    //endregion

    //region SimGoldenTaxReportDataPlugin类
    String SimGoldenTaxReportDataPlugin_7 = /*-=message=-'正数发票份数'-=message=-*/"'正数发票份数'";
    String SimGoldenTaxReportDataPlugin_8 = /*-=message=-'负数发票份数'-=message=-*/"'负数发票份数'";
    String SimGoldenTaxReportDataPlugin_9 = /*-=message=-'正数废票份数'-=message=-*/"'正数废票份数'";
    String SimGoldenTaxReportDataPlugin_10 = /*-=message=-'负数废票份数'-=message=-*/"'负数废票份数'";
    String SimGoldenTaxReportDataPlugin_11 = /*-=message=-'实际发票份数'-=message=-*/"'实际发票份数'";
    String SimGoldenTaxReportDataPlugin_12 = /*-=message=-'销项正数金额'-=message=-*/"'销项正数金额'";
    String SimGoldenTaxReportDataPlugin_13 = /*-=message=-'销项负数金额'-=message=-*/"'销项负数金额'";
    String SimGoldenTaxReportDataPlugin_14 = /*-=message=-'销项正废金额'-=message=-*/"'销项正废金额'";
    String SimGoldenTaxReportDataPlugin_15 = /*-=message=-'销项负废金额'-=message=-*/"'销项负废金额'";
    String SimGoldenTaxReportDataPlugin_16 = /*-=message=-'实际销售金额'-=message=-*/"'实际销售金额'";
    String SimGoldenTaxReportDataPlugin_17 = /*-=message=-'销项正数税额'-=message=-*/"'销项正数税额'";
    String SimGoldenTaxReportDataPlugin_18 = /*-=message=-'销项负数税额'-=message=-*/"'销项负数税额'";
    String SimGoldenTaxReportDataPlugin_19 = /*-=message=-'销项正废税额'-=message=-*/"'销项正废税额'";
    String SimGoldenTaxReportDataPlugin_20 = /*-=message=-'销项负废税额'-=message=-*/"'销项负废税额'";
    String SimGoldenTaxReportDataPlugin_21 = /*-=message=-'实际销售税额'-=message=-*/"'实际销售税额'";
    String SimGoldenTaxReportDataPlugin_22 = /*-=message=-'价税合计统计'-=message=-*/"'价税合计统计'";
    String SimGoldenTaxReportDataPlugin_23 = /*-=message=-'查询金税发票失败'-=message=-*/"'查询金税发票失败'";
    //endregion

    //region SimInvStatisticsReportDataPlugin类
    List<String> SimInvStatisticsReportDataPlugin_0 = Arrays.asList( // money
        /*-=message=-销项正废金额-=message=-*/"销项正废金额", /*-=message=-销项正数金额-=message=-*/"销项正数金额", /*-=message=-销项负废金额-=message=-*/"销项负废金额",
        /*-=message=-销项负数金额-=message=-*/"销项负数金额");
    List<String> SimInvStatisticsReportDataPlugin_1 = Arrays.asList( // tax
        /*-=message=-销项正废税额-=message=-*/"销项正废税额", /*-=message=-销项正数税额-=message=-*/"销项正数税额", /*-=message=-销项负废税额-=message=-*/"销项负废税额",
        /*-=message=-销项负数税额-=message=-*/"销项负数税额");
    List<String> SimInvStatisticsReportDataPlugin_2 = Arrays.asList( // count
        /*-=message=-正数废票份数-=message=-*/"正数废票份数", /*-=message=-正数发票份数-=message=-*/"正数发票份数", /*-=message=-负数废票份数-=message=-*/"负数废票份数",
        /*-=message=-负数发票份数-=message=-*/"负数发票份数");
    String SimInvStatisticsReportDataPlugin_3 = /*-=message=-'已开发票份数'-=message=-*/"'已开发票份数'";
    //endregion

    //region SimStatusReportFormPlugin类
    // '小计'项
    String SimStatusReportFormPlugin_0 = /*-=message=-小计-=message=-*/"小计";
    //endregion

    //region VehicleInvoiceFormPlugin类
    String VehicleInvoiceFormPlugin_0 = /*-=message=-圆-=message=-*/"圆";
    String VehicleInvoiceFormPlugin_1 = /*-=message=-整-=message=-*/"整";
    //endregion

    //region InvoiceMailTimingTask类
    String InvoiceMailTimingTask_0 = /*-=message=-未找到匹配的邮箱设置-=message=-*/"未找到匹配的邮箱设置";
    //endregion

}
