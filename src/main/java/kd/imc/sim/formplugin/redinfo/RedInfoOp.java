/*
 * Operation service plugin for red-information records. It declares the fields that the operations
 * read and adds an upload or revoke validator depending on the operation key. Inside the operation
 * transaction it clears submit data, uploads records or revokes them. Upload and revoke follow the
 * same pattern. Each record's device number is resolved to a device type through a cache that
 * lasts for one call, and the record goes to the helper for that type. Helpers collect the records
 * that succeed into a list, the operation's entities are narrowed to that list, and then the whole
 * batch is saved.
 */
package kd.imc.sim.formplugin.redinfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.common.helper.HostModeInvoiceHelper;
import kd.imc.sim.common.helper.LyServerInvoiceHelper;
import kd.imc.sim.common.helper.NegativeBillMatchHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.utils.DeviceUtil;
import kd.imc.sim.formplugin.redinfo.op.validator.RedInfoRevokeValidator;
import kd.imc.sim.formplugin.redinfo.op.validator.RedInfoUploadValidator;

public class RedInfoOp extends AbstractOperationServicePlugIn {


    /**
     * The fields added here are loaded into the entities that the operation receives. clearSubmit
     * depends on submitter and submitdate being present, and the device lookup reads jqbh.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("applicant");
        e.getFieldKeys().add("applytaxno");
        e.getFieldKeys().add("salertaxno");
        e.getFieldKeys().add("buyertaxno");
        e.getFieldKeys().add("originalinvoicecode");
        e.getFieldKeys().add("originalinvoiceno");
        e.getFieldKeys().add("terminalno");
        e.getFieldKeys().add("invoiceamount");
        e.getFieldKeys().add("totaltax");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("infoserialno");
        e.getFieldKeys().add("jqbh");
        e.getFieldKeys().add("invoicetype");
        e.getFieldKeys().add("infocode");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("infostatus");
        e.getFieldKeys().add("statusdescribe");
        e.getFieldKeys().add("submitter");
        e.getFieldKeys().add("submitdate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        List<AbstractValidator> validators = e.getValidators();
        if (CollectionUtils.isEmpty(validators)) {
            return;
        }

        // The operation key is read from the first validator already registered, so an empty list
        // means no extra validator is added. At most one of the two validators is added, because
        // the submit branch returns before the revoke check.
        String operateKey = validators.get(0).getOperateKey();
        if ("btn_submit".equals(operateKey)) {
            e.getValidators().add(new RedInfoUploadValidator());
            return;
        }

        if ("btn_revoke".equals(operateKey)) {
            e.getValidators().add(new RedInfoRevokeValidator());
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        switch (e.getOperationKey()) {
            case "unsubmit":
            case "unaudit":
                //反提交、反审核
                this.clearSubmit(e);
                return;
            case "btn_submit":
                this.submitRedInfo(e);
                return;
            case "btn_revoke":
                this.revokeRedInfo(e);
                return;
            default:
                break;
        }
    }

    /**
     * Both reverse operations null out submitter and submitdate on every entity and save them
     * straight away, inside the same transaction.
     */
    private void clearSubmit(BeginOperationTransactionArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        for (DynamicObject obj : objs) {
            obj.set("submitter", null);
            obj.set("submitdate", null);
        }
        ImcSaveServiceHelper.save(objs);
    }


    /**
     * 红字信息单据作废
     */
    private void revokeRedInfo(BeginOperationTransactionArgs e) {
        List<DynamicObject> successObjs = new ArrayList<>();
        Map<String, String> jqbhMap = new HashMap<>();
        DynamicObject[] redInfos = e.getDataEntities();
        // This runs once for the whole batch, before any record is revoked.
        EquipmentHelper.checkJQBH(redInfos);

        for (DynamicObject redInfo : redInfos) {
            String equipmentType = getEquipmentType(jqbhMap, redInfo);

            // Types 0 and 2 go to the component helper. Type 3 is revoked here and always counted
            // as a success. Type 4 goes to host mode, and types 9 to 11 go to the server helper;
            // each of these helpers adds to successObjs itself. Any other type does nothing, so
            // that record stays out of the success list.
            switch (equipmentType) {
                case "0":
                case "2":
                    RedInfoHelper.componentRevoke(successObjs, redInfo, operationResult);
                    break;
                case "3":
                    RedInfoHelper.revokeRedInfo(redInfo);
                    successObjs.add(redInfo);
                    break;
                case "4": // 主机模式
                    HostModeInvoiceHelper.revokeRedInfo(successObjs, redInfo, operationResult);
                    break;
                case "9":
                case "10":
                case "11":
                    LyServerInvoiceHelper.revokeRedInfo(successObjs, redInfo, operationResult);
                    break;
                default:
                    break;
            }

        }
        // After narrowing, later stages of this operation see only the revoked records. The save
        // below still writes every record in the batch.
        e.setDataEntities(successObjs.toArray(new DynamicObject[0]));
        ImcSaveServiceHelper.save(redInfos);

    }

    /**
     * Caches the device type by device number for one batch. For example, with three records on
     * the same jqbh, DeviceUtil is asked once and the next two reads come from the map. A blank
     * result is stored, but because it is blank it triggers a fresh lookup on the next read.
     */
    public static String getEquipmentType(Map<String, String> jqbhMap, DynamicObject redInfo) {
        String jqbh = redInfo.getString("jqbh");
        String equipmentType = jqbhMap.get(jqbh);
        if (StringUtils.isBlank(equipmentType)) {
            equipmentType = DeviceUtil.getDevType(jqbh);
            jqbhMap.put(jqbh, equipmentType);
        }
        return equipmentType;
    }


    /**
     * 红字信息表上传
     */
    private void submitRedInfo(BeginOperationTransactionArgs e) {
        List<DynamicObject> successObjs = new ArrayList<>();
        Map<String, String> jqbhMap = new HashMap<>();
        DynamicObject[] redInfos = e.getDataEntities();
        // The records are reloaded by primary key with the full sim_red_info type, so the helpers
        // get every field and not only the prepared ones. The loaded copies replace the incoming
        // array.
        redInfos = BusinessDataServiceHelper.load(Stream.of(redInfos).map(DataEntityBase::getPkValue).toArray(),
                EntityMetadataCache.getDataEntityType("sim_red_info"));
        // 校验金税设备编号
        EquipmentHelper.checkJQBH(redInfos);
        for (DynamicObject redInfo : redInfos) {
            String equipmentType = getEquipmentType(jqbhMap, redInfo);
            // Order matters here. Type 3 is checked first, then the block-chain/host-mode check,
            // then type 8, then the server types. Every remaining type goes to the component path,
            // where only type 1 sets isComponentBw.
            if ("3".equals(equipmentType)) {
                RedInfoHelper.submitVirtualRedInfo(redInfo);
                successObjs.add(redInfo);
            } else if (EquipmentHelper.isBlockChainOrHostModeDevice(equipmentType)) { // 区块链模式、主机模式
                RedInfoHelper.submitHostModeRedInfo(successObjs, redInfo, operationResult);
            } else if ("8".equals(equipmentType)) {
                RedInfoHelper.submitBwServerRedInfo(successObjs, redInfo, operationResult);
            } else if (EquipmentType.isLyServer(equipmentType)) { // 领优服务器模式
                RedInfoHelper.submitLyServerRedInfo(successObjs, redInfo, operationResult);
            } else {
                boolean isComponentBw = "1".equals(equipmentType);
                RedInfoHelper.submitRedInfoToComponent(successObjs, redInfo, isComponentBw, operationResult);
            }
        }
        // Only records in the success list have their info code written to the matched bills.
        new NegativeBillMatchHelper().writeInfoCode2MatchBill(successObjs);
        e.setDataEntities(successObjs.toArray(new DynamicObject[0]));
        ImcSaveServiceHelper.save(redInfos);
    }
}
