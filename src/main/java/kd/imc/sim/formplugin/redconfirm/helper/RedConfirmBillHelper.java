/*
 * Creates, sends and stores red confirmation bills (sim_red_confirm_bill). It fills a new bill's
 * form from a blue invoice, adds blue line positions to an application request, and builds the
 * lqpt application request. It also queries lqpt for bills and lines, stores downloaded bills, and
 * assigns them to tax organisations. The query methods turn lqpt replies into download DTOs
 * through parseDownloadResponse, and download() saves those DTOs by confirmation number. Applicant
 * "2" (seller) goes with enter identity "0" in the form, the request and the download.
 */
package kd.imc.sim.formplugin.redconfirm.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillApplyRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDetailRequest;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailResponse;
import kd.imc.sim.common.dto.allele.issue.AllEleIssueRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;
import kd.imc.sim.common.helper.issueinvoice.TaxInvoiceServiceClient;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;

/**
 * 数电红字确认单（sim_red_confirm_bill）：由蓝票生成、申请报文、下载入库、分配组织。
 * 申请方 applicant：2 销方申请，其余为购方申请；确认状态见 RedConfirmStatusEnum
 */
public class RedConfirmBillHelper {

    static final String RED_CONFIRM = "sim_red_confirm_bill";
    /**
     * Applicant code for a seller application; any other value counts as a buyer application.
     */
    static final String SALER_APPLY = "2";
    /** 失败原因最多字节数 */
    private static final int FAIL_REASON_MAX = 500;

    /**
     * 申请方的税号：销方申请为销方税号，否则为购方税号
     */
    public static String getApplyTaxNo(DynamicObject redConfirm) {
        // A null applicant also selects the buyer tax number.
        return SALER_APPLY.equals(redConfirm.getString("applicant")) ? redConfirm.getString("salertaxno")
                : redConfirm.getString("buyertaxno");
    }

    /**
     * 以弹窗打开可选发票的列表（单选）
     */
    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String formId, String callbackId,
            Map<String, Object> customParams, String caption) {
        ViewUtil.openListPage(plugin, filter, formId, callbackId, true, false, customParams, null, caption);
    }

    public static void setFailReason(DynamicObject redConfirm, String reason) {
        // A null reason is stored as an empty string before the text is cut to FAIL_REASON_MAX.
        redConfirm.set("failreason", GBKUtils.cutGBKString(StringUtils.defaultString(reason), FAIL_REASON_MAX));
    }

    /**
     * 由蓝票带出红字确认单：购销方、原蓝票与剩余可红冲的明细（金额、税额、数量取负），带出时不触发值更新事件
     */
    public static void initRedConfirmBillFromInvoice(AbstractFormPlugin plugin, DynamicObject invoice, String billKey) {
        kd.bos.entity.datamodel.IDataModel model = plugin.getModel();
        model.beginInit();
        for (String field : new String[]{"buyername", "buyertaxno", "salername", "salertaxno", "invoicetype"}) {
            model.setValue(field, invoice.get(field));
        }
        model.setValue("originalinvoicecode", invoice.getString("invoicecode"));
        model.setValue("originalinvoiceno", invoice.getString("invoiceno"));
        model.setValue("originalissuetime", invoice.get("issuetime"));
        model.setValue("originalinvoicetype", invoice.getString("invoicetype"));
        model.setValue("originalinvoiceid", invoice.getPkValue());
        model.setValue("billkey", billKey);
        // Reads the applicant already on the form: "2" gives enter identity "0", anything else
        // gives "1"; String.valueOf turns a null applicant into "null", which counts as a buyer.
        model.setValue("enteridentity", SALER_APPLY.equals(String.valueOf(model.getValue("applicant"))) ? "0" : "1");
        // Existing lines are removed, so repeated calls rebuild the lines from the chosen invoice.
        model.deleteEntryData("items");
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        DynamicObjectCollection blueItems = invoice.getDynamicObjectCollection("items");
        // seq counts every blue row, skipped or not, so originalseq keeps the row's 1-based
        // position on the blue invoice.
        int seq = 0;
        for (DynamicObject blueItem : blueItems) {
            seq++;
            BigDecimal remainAmount = blueItem.getBigDecimal("itemremainredamount");
            BigDecimal remainTax = blueItem.getBigDecimal("itemremainredtax");
            // For a sim_vatinvoice source, rows with no remaining amount or tax are skipped; other
            // sources use the full amount and tax of every row. Example: row 1 fully flushed and
            // row 2 with 80 and 10.40 remaining give one line with originalseq 2, amount -80, tax
            // -10.40 and total -90.40.
            if (remainAmount.signum() == 0 && remainTax.signum() == 0 && "sim_vatinvoice".equals(billKey)) {
                continue;
            }
            if (!"sim_vatinvoice".equals(billKey)) {
                remainAmount = blueItem.getBigDecimal("amount");
                remainTax = blueItem.getBigDecimal("tax");
            }
            int row = model.createNewEntryRow("items");
            for (String field : new String[]{"goodsname", "goodscode", "specification", "unit", "taxrate", "unitprice", "rowtype"}) {
                model.setValue(field, blueItem.get(field), row);
            }
            // Quantity always comes from the remaining red quantity, even for other sources; zero
            // leaves the quantity empty instead of writing 0.
            BigDecimal num = blueItem.getBigDecimal("itemremainrednum");
            model.setValue("num", num.signum() == 0 ? null : num.negate(), row);
            model.setValue("amount", remainAmount.negate(), row);
            model.setValue("tax", remainTax.negate(), row);
            model.setValue("taxamount", remainAmount.add(remainTax).negate(), row);
            model.setValue("originalseq", seq, row);
            model.setValue("originalinvoiceitemid", blueItem.getPkValue(), row);
            amount = amount.add(remainAmount);
            tax = tax.add(remainTax);
        }
        // Header totals are the negated sums of the lines written, so they agree with the lines.
        model.setValue("invoiceamount", amount.negate());
        model.setValue("totaltax", tax.negate());
        model.setValue("totalamount", amount.add(tax).negate());
        model.endInit();
    }

    /**
     * 申请报文的明细补上对应蓝票明细的序号（同名称、规格、单位、税率的第一行）
     */
    public static void addOriginalSeq(AllEleIssueRequestDTO request) {
        // Only the item fields used for matching are loaded; when the blue invoice is not found,
        // the request is left unchanged.
        DynamicObject blue = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id,items.goodsname,items.specification,items.unit,items.taxrate",
                InvoiceQFilterUtil.getInvoiceByCodeAndNo(request.getOriginalInvoiceCode(), request.getOriginalInvoiceNo()).toArray());
        if (blue == null) {
            return;
        }
        DynamicObjectCollection blueItems = blue.getDynamicObjectCollection("items");
        for (AllEleIssueRequestDTO.Item item : request.getItems()) {
            // Lines that already carry a blue position are left as they are.
            if (item.getOriginalSeq() != null) {
                continue;
            }
            for (int i = 0; i < blueItems.size(); i++) {
                DynamicObject blueItem = blueItems.get(i);
                // The first blue row with equal name, specification, unit and tax rate wins. A
                // null specification or unit on the request compares as an empty string, and a
                // null tax rate matches any rate. A line with no matching row keeps a null
                // position.
                if (StringUtils.equals(item.getGoodsName(), blueItem.getString("goodsname"))
                        && StringUtils.equals(StringUtils.defaultString(item.getSpecification()), blueItem.getString("specification"))
                        && StringUtils.equals(StringUtils.defaultString(item.getUnit()), blueItem.getString("unit"))
                        && (item.getTaxRate() == null || item.getTaxRate().compareTo(blueItem.getBigDecimal("taxrate")) == 0)) {
                    item.setOriginalSeq(i + 1);
                    break;
                }
            }
        }
    }

    /**
     * 乐企申请报文：录入方身份、蓝票信息、冲红原因、冲红金额税额与明细（明细序号为蓝票明细序号）
     */
    public static void buildRedConfirmApply(RedConfirmBillApplyRequest request, DynamicObject redConfirm) {
        // lrfsf "0" marks a seller application and "1" any other.
        request.setLrfsf(SALER_APPLY.equals(redConfirm.getString("applicant")) ? "0" : "1");
        request.setXsfnsrsbh(redConfirm.getString("salertaxno"));
        request.setXsfmc(redConfirm.getString("salername"));
        request.setGmfnsrsbh(redConfirm.getString("buyertaxno"));
        request.setGmfmc(redConfirm.getString("buyername"));
        request.setLzfpdm(redConfirm.getString("originalinvoicecode"));
        request.setLzfphm(redConfirm.getString("originalinvoiceno"));
        request.setLzkprq(DateUtils.format(redConfirm.getDate("originalissuetime"), "yyyy-MM-dd HH:mm:ss"));
        // Header amount and tax are sent as stored on the bill.
        request.setHzcxje(redConfirm.getBigDecimal("invoiceamount"));
        request.setHzcxse(redConfirm.getBigDecimal("totaltax"));
        request.setChyydm(redConfirm.getString("redreason"));
        List<RedConfirmBillApplyRequest.Mx> list = new ArrayList<>();
        int seq = 0;
        for (DynamicObject item : redConfirm.getDynamicObjectCollection("items")) {
            seq++;
            RedConfirmBillApplyRequest.Mx mx = new RedConfirmBillApplyRequest.Mx();
            // A stored position of 0 falls back to the line's 1-based position on the confirmation
            // bill.
            mx.setLzmxxh(item.getInt("originalseq") == 0 ? seq : item.getInt("originalseq"));
            mx.setSphfwssflhbbm(item.getString("goodscode"));
            mx.setXmmc(item.getString("goodsname"));
            mx.setGgxh(item.getString("specification"));
            mx.setDw(item.getString("unit"));
            mx.setFpspsl(item.getBigDecimal("num"));
            mx.setFpspdj(item.getBigDecimal("unitprice"));
            mx.setJe(item.getBigDecimal("amount"));
            mx.setSl1(item.getBigDecimal("taxrate"));
            mx.setSe(item.getBigDecimal("tax"));
            list.add(mx);
        }
        request.setHzqrxxmxList(list);
    }

    /**
     * 乐企通道查询红字确认单（表头分页）
     */
    public static AllEleResponseListDTO<AllEleRedConfirmDownLoadResponseDTO> downloadRedConfirmHeadFromLq(
            AllEleRedConfirmDownLoadRequestDTO request, SaleInfo saleInfo) {
        JSONObject query = (JSONObject) JSON.toJSON(request);
        // The seller tax number is added as nsrsbh next to the serialized request fields.
        query.put("nsrsbh", saleInfo.getSaleTaxNo());
        MsgResponse msgResponse = TaxInvoiceServiceClient.send("lqpt", "redConfirmQuery", query);
        AllEleResponseListDTO<AllEleRedConfirmDownLoadResponseDTO> response = new AllEleResponseListDTO<>();
        // The error code and message are copied whatever the outcome; total and data are set only
        // on success, so on failure the data stays unset.
        response.setErrcode(msgResponse.getErrorCode());
        response.setDescription(msgResponse.getErrorMsg());
        if (ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
            JSONObject resp = JSON.parseObject(msgResponse.getRespData());
            response.setTotalElement(resp.getIntValue("total"));
            List<RedConfirmDetailResponse> details = resp.getJSONArray("list").toJavaList(RedConfirmDetailResponse.class);
            List<AllEleRedConfirmDownLoadResponseDTO> data = new ArrayList<>(details.size());
            for (RedConfirmDetailResponse detail : details) {
                data.add(parseDownloadResponse(detail));
            }
            response.setData(data);
        }
        return response;
    }

    /**
     * 乐企通道查询红字确认单明细
     */
    public static RedConfirmDetailResponse queryRedConfirmDetailByLq(RedConfirmDetailRequest request) {
        MsgResponse msgResponse = TaxInvoiceServiceClient.send("lqpt", "redConfirmDetail", JSON.toJSON(request));
        // Unlike the list query, a failed detail query throws a KDBizException with the service
        // message instead of returning an error object.
        if (!ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
            throw new KDBizException(String.format(ResManager.loadKDString("查询红字确认单明细失败：%s", "RedConfirmBillHelper_0",
                    "imc-sim-formplugin", new Object[0]), msgResponse.getErrorMsg()));
        }
        return JSON.parseObject(msgResponse.getRespData(), RedConfirmDetailResponse.class);
    }

    /**
     * 乐企的确认单字段转为数电下载结果
     */
    public static AllEleRedConfirmDownLoadResponseDTO parseDownloadResponse(RedConfirmDetailResponse detail) {
        AllEleRedConfirmDownLoadResponseDTO dto = new AllEleRedConfirmDownLoadResponseDTO();
        // Fields are mapped one to one without conversion; dates stay strings until fillHead
        // parses them.
        dto.setGovRedConfirmBillUuid(detail.getUuid());
        dto.setRedConfirmBillNo(detail.getHzfpxxqrdbh());
        dto.setRedConfirmBillStatus(detail.getHzqrxxztDm());
        dto.setEnterIdentity(detail.getLrfsf());
        dto.setSalerTaxNo(detail.getXsfnsrsbh());
        dto.setSalerName(detail.getXsfmc());
        dto.setBuyerTaxNo(detail.getGmfnsrsbh());
        dto.setBuyerName(detail.getGmfmc());
        dto.setOriginalInvoiceCode(detail.getLzfpdm());
        dto.setOriginalInvoiceNo(detail.getLzfphm());
        dto.setOriginalInvoiceDate(detail.getLzkprq());
        dto.setRedReason(detail.getChyydm());
        dto.setAmount(detail.getHzcxje());
        dto.setTax(detail.getHzcxse());
        dto.setEnterDate(detail.getLrrq());
        // Each lqpt line becomes a download item, and the blue line position lzmxxh becomes
        // originalSeq.
        for (RedConfirmBillApplyRequest.Mx mx : detail.getHzqrxxmxList()) {
            AllEleRedConfirmDownLoadResponseDTO.Item item = new AllEleRedConfirmDownLoadResponseDTO.Item();
            item.setOriginalSeq(mx.getLzmxxh());
            item.setGoodsCode(mx.getSphfwssflhbbm());
            item.setGoodsName(mx.getXmmc());
            item.setSpecification(mx.getGgxh());
            item.setUnit(mx.getDw());
            item.setNum(mx.getFpspsl());
            item.setUnitPrice(mx.getFpspdj());
            item.setAmount(mx.getJe());
            item.setTaxRate(mx.getSl1());
            item.setTax(mx.getSe());
            dto.getItems().add(item);
        }
        return dto;
    }

    /**
     * 下载的确认单入库：按确认单编号新增或更新状态（只更新表头时不动明细）
     */
    public void download(AllEleRedConfirmDownLoadRequestDTO request, List<AllEleRedConfirmDownLoadResponseDTO> responses) {
        List<DynamicObject> saves = new ArrayList<>(responses.size());
        for (AllEleRedConfirmDownLoadResponseDTO dto : responses) {
            // Lookup by confirmation number decides between insert and update; only the number
            // field is loaded here.
            DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle(RED_CONFIRM, "number",
                    new QFilter("number", "=", dto.getRedConfirmBillNo()).toArray());
            boolean isNew = redConfirm == null;
            if (isNew) {
                // A new bill gets a fresh order number and the confirmation number as bill number.
                // The request's org becomes both org and creating org, with fixed starting
                // statuses. Source follows the enter identity: "0" gives "1", anything else "2".
                redConfirm = BusinessDataServiceHelper.newDynamicObject(RED_CONFIRM);
                redConfirm.set("orderno", UUID.next());
                redConfirm.set("billno", dto.getRedConfirmBillNo());
                // The org is loaded again for each new bill in the batch.
                DynamicObject org = BusinessDataServiceHelper.loadSingle(request.getOrgId(), "bos_org");
                redConfirm.set("org", org);
                redConfirm.set("createorg", org);
                redConfirm.set("status", BillStatusEnum.NO_APPROVAL_REQUIRED.getCode());
                redConfirm.set("issuestatus", "3");
                redConfirm.set("source", "0".equals(dto.getEnterIdentity()) ? "1" : "2");
                redConfirm.set("uploadstatus", "1");
                redConfirm.set("createtime", new Date());
            } else {
                // The existing bill is reloaded with all fields, because the lookup above loaded
                // only the number.
                redConfirm = BusinessDataServiceHelper.loadSingle(redConfirm.getPkValue(), RED_CONFIRM);
            }
            // Number, government uuid and confirmation status are refreshed on every download.
            redConfirm.set("number", dto.getRedConfirmBillNo());
            redConfirm.set("govuuid", dto.getGovRedConfirmBillUuid());
            redConfirm.set("confirmstatus", dto.getRedConfirmBillStatus());
            // New bills always get head and lines. An existing bill keeps its head and lines when
            // updateHead is true, and has them rewritten when it is false or null.
            if (isNew || !Boolean.TRUE.equals(request.getUpdateHead())) {
                fillHead(redConfirm, dto);
                fillItems(redConfirm, dto);
            }
            saves.add(redConfirm);
        }
        // All bills are saved in one call after the loop, so a failure inside the loop saves none.
        ImcSaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
    }

    private static void fillHead(DynamicObject redConfirm, AllEleRedConfirmDownLoadResponseDTO dto) {
        redConfirm.set("enteridentity", dto.getEnterIdentity());
        // Enter identity "0" maps back to a seller application and anything else to "1".
        redConfirm.set("applicant", "0".equals(dto.getEnterIdentity()) ? SALER_APPLY : "1");
        redConfirm.set("salertaxno", dto.getSalerTaxNo());
        redConfirm.set("salername", dto.getSalerName());
        redConfirm.set("buyertaxno", dto.getBuyerTaxNo());
        redConfirm.set("buyername", dto.getBuyerName());
        redConfirm.set("originalinvoicecode", dto.getOriginalInvoiceCode());
        redConfirm.set("originalinvoiceno", dto.getOriginalInvoiceNo());
        // Invoice type and the link to the blue invoice are set only when the blue invoice exists
        // locally; otherwise those fields keep their previous values.
        DynamicObject blue = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "invoicetype",
                InvoiceQFilterUtil.getInvoiceByCodeAndNo(dto.getOriginalInvoiceCode(), dto.getOriginalInvoiceNo()).toArray());
        if (blue != null) {
            redConfirm.set("invoicetype", blue.getString("invoicetype"));
            redConfirm.set("originalinvoicetype", blue.getString("invoicetype"));
            redConfirm.set("originalinvoiceid", blue.getPkValue());
        }
        // Dates arrive as yyyy-MM-dd HH:mm:ss strings, and a blank date leaves the stored value
        // unchanged.
        if (StringUtils.isNotBlank(dto.getOriginalInvoiceDate())) {
            redConfirm.set("originalissuetime", DateUtils.stringToDate(dto.getOriginalInvoiceDate(), "yyyy-MM-dd HH:mm:ss"));
        }
        redConfirm.set("redreason", dto.getRedReason());
        // A missing amount or tax counts as zero, so totalamount can always be computed; amount
        // -100 with no tax gives a total of -100.
        BigDecimal amount = dto.getAmount() == null ? BigDecimal.ZERO : dto.getAmount();
        BigDecimal tax = dto.getTax() == null ? BigDecimal.ZERO : dto.getTax();
        redConfirm.set("invoiceamount", amount);
        redConfirm.set("totaltax", tax);
        redConfirm.set("totalamount", amount.add(tax));
        if (StringUtils.isNotBlank(dto.getEnterDate())) {
            redConfirm.set("uploaddate", DateUtils.stringToDate(dto.getEnterDate(), "yyyy-MM-dd HH:mm:ss"));
        }
    }

    private static void fillItems(DynamicObject redConfirm, AllEleRedConfirmDownLoadResponseDTO dto) {
        // A reply without lines leaves the stored lines in place rather than clearing them.
        if (dto.getItems().isEmpty()) {
            return;
        }
        DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
        // Existing lines are cleared, so a re-download replaces them instead of appending.
        items.clear();
        for (AllEleRedConfirmDownLoadResponseDTO.Item source : dto.getItems()) {
            DynamicObject item = items.addNew();
            item.set("originalseq", source.getOriginalSeq());
            item.set("goodsname", source.getGoodsName());
            item.set("goodscode", source.getGoodsCode());
            item.set("specification", source.getSpecification());
            item.set("unit", source.getUnit());
            item.set("num", source.getNum());
            item.set("unitprice", source.getUnitPrice());
            item.set("amount", source.getAmount());
            item.set("taxrate", source.getTaxRate());
            item.set("tax", source.getTax());
            BigDecimal amount = source.getAmount() == null ? BigDecimal.ZERO : source.getAmount();
            // A null amount or tax counts as zero only in the total; the fields themselves stay
            // null.
            item.set("taxamount", amount.add(source.getTax() == null ? BigDecimal.ZERO : source.getTax()));
        }
    }

    /**
     * 分配组织：确认单的组织为空时，按申请方（销方申请取销方税号，购方申请取购方税号）的税务组织分配
     */
    public void assignRedConfirm(long orgId, String applicant, List<DynamicObject> redConfirms) {
        // Caches the org found for each tax number. HashMap.computeIfAbsent records nothing when
        // the lookup returns null, so a tax number without an org is looked up again each time.
        Map<String, Long> orgByTaxNo = new HashMap<>(4);
        List<DynamicObject> updates = new ArrayList<>(redConfirms.size());
        for (DynamicObject redConfirm : redConfirms) {
            // With a non-zero orgId, bills that already have an org are skipped; with orgId 0
            // every bill is reassigned.
            if (orgId != 0L && redConfirm.get("org") != null) {
                continue;
            }
            // The applicant argument, not each bill's own applicant field, decides which tax
            // number is used for every bill.
            String taxNo = SALER_APPLY.equals(applicant) ? redConfirm.getString("salertaxno") : redConfirm.getString("buyertaxno");
            Long taxOrg = orgByTaxNo.computeIfAbsent(taxNo, kd.imc.sim.common.service.IssueInvoiceService::getTaxOrgLongValue);
            // Bills whose tax number maps to no org are left unchanged and are not saved.
            if (taxOrg != null) {
                redConfirm.set("org", taxOrg);
                updates.add(redConfirm);
            }
        }
        // Only changed bills are saved, and the save is skipped when nothing changed.
        if (!updates.isEmpty()) {
            ImcSaveServiceHelper.save(updates.toArray(new DynamicObject[0]));
        }
    }
}
