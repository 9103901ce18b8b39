/*
 * Validates and completes vehicle invoice rows during a batch import before the platform saves
 * them. save takes the import type from the import options, or "new" under unit tests. Only for
 * "new" does it run checkData, which logs and removes failing rows, and then fillInData, which
 * stamps fixed status and source fields, the tax organization, the login organization and a
 * sequential bill number on the remaining rows. Per-thread state holds the duplicate-check map,
 * the seller's enterprise name and tax number and the equipment number set. That state is rebuilt
 * whenever a different plugin instance runs on the thread, so the batches of one import share it.
 */
package kd.imc.sim.formplugin.vehicle;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.UnitTestHelper;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.AsyncCheckDTO;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceCheckDTO;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.formplugin.issuing.helper.VehicleImportHelper;

/**
 * <机动车发票导入插件>
 */
public class VehicleInvoiceImportPlugin extends BatchImportPlugin {
    private static Log LOGGER = LogFactory.getLog(VehicleInvoiceImportPlugin.class);
    /**
     * Import type value that triggers validation and filling; any other type goes straight to the
     * platform save.
     */
    public static final String NEW = "new";
    //开票导入校验传入数据
    private static ThreadLocal<VehicleInvoiceCheckDTO> checkDtoLocal = new ThreadLocal<>();
    //开票导入校验数据所属的导入插件实例
    private static ThreadLocal<Object> checkOwnerLocal = new ThreadLocal<>();

    @Override
    protected void beforeSave(List<ImportBillData> list, ImportLogger logger) {
        super.beforeSave(list, logger);
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        LOGGER.info("VehicleInvoiceImportPluginStart");
        String importType;
        if (UnitTestHelper.isUnitTest()) {
            importType = NEW;
        } else {
            importType = (String) this.ctx.getOption().get("importtype");
        }
        // 机动车发票导入
        if (NEW.equals(importType)) {
            // Validation runs first and removes rejected rows, so fillInData numbers only the rows
            // that will be saved.
            this.checkData(rowdatas, logger);
            this.fillInData(rowdatas);
        }
        return super.save(rowdatas, logger);
    }


    /**
     * Returns true to force batched import; the per-thread cache in checkData keeps duplicate
     * detection working across successive save calls on one thread.
     */
    protected boolean isForceBatch() {
        return true;
    }

    @Override
    protected int getBatchImportSize() {
        return super.getBatchImportSize();
    }


    private void fillInData(List<ImportBillData> rowdatas) {
        String batchNumber = UUID.getBatchNumber();
        // Each call gets a fresh batch number, so sequence numbers that restart at 1 on every call
        // still give distinct bill numbers.
        String billNoHead = "200" + "_" + batchNumber + "_";
        int size = rowdatas.size();
        // Sequence width is the digit count of the row count, e.g. 120 rows give width 3 and
        // numbers 001 to 120.
        int length = String.valueOf(size).length();
        int i = 1;
        long taxOrgId = 0;
        for (ImportBillData billData : rowdatas) {
            JSONObject data = billData.getData();
            data.put("invoicetype", InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode());
            data.put("issuestatus", IssueStatusEnum.ok.getCode());
            //账单来源：导入
            data.put("billsource", "3");
            data.put("createtime", new Date());
            data.put("issuesource", "2");
            data.put("orderno", "vehicle_" + UUID.randomUUID());
            // The tax organization is looked up from the first row's seller tax number and reused
            // for the rest; a result of 0 makes the next row try again. checkData has already
            // required every kept row to carry the enterprise's tax number.
            if (0L == taxOrgId) {
                String salerTaxNo = data.getString("salertaxno");
                taxOrgId = IssueInvoiceService.getTaxOrgLongValue(salerTaxNo);
            }
            data.put("taxorg", taxOrgId);
            // 初始化发票状态
            if (StringUtils.isBlank(data.getString("invoicestatus"))) {
                // A blank or missing status becomes "0"; a supplied status is kept.
                data.put("invoicestatus", "0");
            }
            // 设置账单所属组织为登录组织
            data.put("orgid.id", RequestContext.get().getOrgId());

            // 生成账单号
            String billNo = getBillNo(billNoHead, length, i);
            data.put("billno", billNo);
            i++;
        }
    }

    /**
     * Left-pads seq with zeros to length digits, e.g. length 3 and seq 7 give head + "007", while
     * seq 120 gets no padding.
     */
    private String getBillNo(String head, int length, int seq) {
        int seqLength = String.valueOf(seq).length();
        String zeroPrefix = "";
        if (length > seqLength) {
            int zeroNum = length - seqLength;
            StringBuilder builder = new StringBuilder();
            for (int zeroIndex = 0; zeroIndex < zeroNum; zeroIndex++) {
                builder.append('0');
            }
            zeroPrefix = builder.toString();
        }
        return head + zeroPrefix + seq;
    }

    private void checkData(List<ImportBillData> rowdatas, ImportLogger logger){
        Iterator<ImportBillData> iterator = rowdatas.iterator();
        VehicleInvoiceCheckDTO totalCheckDto = new VehicleInvoiceCheckDTO();
        VehicleInvoiceCheckDTO localCheckDto = checkDtoLocal.get();
        Set<String> jspEquipmentNos = new HashSet<>();
        HashMap<String, String> invoiceMap;
        String epName;
        String epTaxNo;
        // The cache is reused only when it exists and belongs to this plugin instance. Otherwise
        // enterprise data and the duplicate map are loaded fresh, so a new import does not see an
        // earlier import's invoice keys.
        if (localCheckDto == null || checkOwnerLocal.get() != this) {
            localCheckDto = new VehicleInvoiceCheckDTO();
            checkDtoLocal.set(localCheckDto);
            checkOwnerLocal.set(this);

            // 初始化发票重复校验集合
            invoiceMap = new HashMap<>();
            localCheckDto.setInvoiceMap(invoiceMap);

            // 查询当前登录组织所属企业信息
            QFilter[] filters = new QFilter("id", QCP.equals, RequestContext.get().getOrgId()).toArray();
            LOGGER.info("orgFilter:" + SerializationUtils.toJsonString(filters));
            // Loads the login organization's enterprise reference; a missing organization or
            // enterprise aborts the whole save with a business exception instead of failing single
            // rows.
            DynamicObject[] orgs = BusinessDataServiceHelper.load(
                    "bdm_org", "epinfo", new QFilter("id", QCP.equals, RequestContext.get().getOrgId()).toArray());
            if (orgs.length == 0) {
                throw new KDBizException(ResManager.loadKDString("当前组织未引入，请联系管理员引入该组织!", "VehicleInvoiceImportPlugin_0",
                        "imc-sim-formplugin", new Object[0]));
            }
            DynamicObject epInfo = orgs[0].getDynamicObject("epinfo");
            if (null == epInfo) {
                throw new KDBizException(ResManager.loadKDString("当前组织未添加企业信息，请联系管理员添加企业信息", "VehicleInvoiceImportPlugin_1", "imc-sim-formplugin",
                        new Object[0]));
            }
            epName = String.valueOf(epInfo.get("name"));
            epTaxNo = String.valueOf(epInfo.get("number"));
            // The equipment number set is filled for the enterprise's tax number and shared with
            // the helper checks through both the cache and totalCheckDto.
            VehicleImportHelper.getJspSet(epTaxNo, jspEquipmentNos);
            localCheckDto.setJspEquipmentNoSet(jspEquipmentNos);
            localCheckDto.setSalerTaxNo(epTaxNo);
            localCheckDto.setSalerName(epName);
        } else {
            VehicleInvoiceCheckDTO localData = checkDtoLocal.get();
            invoiceMap = localData.getInvoiceMap();
            epName = localData.getSalerName();
            epTaxNo = localData.getSalerTaxNo();
            jspEquipmentNos = localData.getJspEquipmentNoSet();
        }

        totalCheckDto.setJspEquipmentNoSet(jspEquipmentNos);
        while (iterator.hasNext()) {
            ImportBillData billData = iterator.next();
            AsyncCheckDTO checkDto = new AsyncCheckDTO(true);
            int startIndex = billData.getStartIndex();
            JSONObject invoice = billData.getData();

            // 校验发票代码号码重复
            String invoiceCode = invoice.getString("invoicecode");
            String invoiceNo = invoice.getString("invoiceno");
            // The key is the code followed by the number, e.g. code 1234 and number 5678 give
            // 12345678. A key is recorded even when the row later fails another check, so a repeat
            // of it is still reported as a duplicate.
            String key = invoiceCode+invoiceNo;
            if (invoiceMap.containsKey(key)) {
                setCheckStatus(false, checkDto, totalCheckDto);
                logger.log(startIndex, ResManager.loadKDString("该发票代码、号码重复", "VehicleInvoiceImportPlugin_2", "imc-sim-formplugin", new Object[0]));
            } else {
                invoiceMap.put(key, invoiceNo);
            }

            // 校验销方当前业务单元
            String taxNo = invoice.getString("salertaxno");
            String salerName = invoice.getString("salername");
            // Seller tax number and name must match the enterprise exactly; a missing cell fails
            // the comparison.
            if (!epTaxNo.equals(taxNo)) {
                logger.log(startIndex, String.format(ResManager.loadKDString("销方税号%1$s和当前业务单元%2$s不符",
                        "VehicleInvoiceImportPlugin_3", "imc-sim-formplugin", new Object[0]), taxNo, epTaxNo));
                setCheckStatus(false, checkDto, totalCheckDto);
            }
            if (!epName.equals(salerName)) {
                logger.log(startIndex, String.format(ResManager.loadKDString("销方名称%1$s和当前业务单元%2$s不符",
                        "VehicleInvoiceImportPlugin_4", "imc-sim-formplugin", new Object[0]), salerName, epName));
                setCheckStatus(false, checkDto, totalCheckDto);
            }

            // 校验其他字段
            try {
                VehicleImportHelper.commonCheck(logger, billData, checkDto, totalCheckDto);
                // 本地增强一些逻辑校验
                VehicleImportHelper.issuedCheck(logger, billData, checkDto, totalCheckDto);
            } catch (Exception e) {
                // An exception from either helper marks only this row as failed and logs it, so
                // the rest of the batch is still checked.
                logger.log(Integer.valueOf(billData.getStartIndex()), e);
                setCheckStatus(false, checkDto, totalCheckDto);
                LOGGER.error(e.getMessage() + "单据校验失败", e);
            }

            // Failed rows are counted by the logger and removed from rowdatas, so fillInData and
            // super.save never see them.
            if (!checkDto.isSuccess()) {
                logger.fail();
                iterator.remove();
            }
        }
    }

    /**
     * Sets the row result and overwrites the batch-wide flag with the same value; callers in this
     * class pass only false, so once a row fails here the total flag is false.
     */
    private void setCheckStatus(boolean isSuccess, AsyncCheckDTO lineResult, VehicleInvoiceCheckDTO totalCheckDto) {
        lineResult.setSuccess(isSuccess);
        totalCheckDto.setCheckSuccess(isSuccess);
    }

}
