// Stand-in of the Kingdee platform (kd.bos): runs an operation: its registered plug-ins in the platform's order, the validators, then the built-in effect.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.DataStore;
import kd.bos.host.Registry;

public class OperationServiceHelper {

    /** Plug-ins of an operation: Registry kind "operation", key "entity.opKey". */
    public static OperationResult executeOperate(String opKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        for (Object plugIn : Registry.instances("operation", entityName + "." + opKey)) {
            plugIns.add((AbstractOperationServicePlugIn) plugIn);
        }
        OperationResult result = new OperationResult();

        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.onPreparePropertys(prepareArgs);
        }

        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.onAddValidators(validatorArgs);
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i]);
        }
        Set<DynamicObject> failed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.setDataEntities(extended);
            validator.validate();
            if (!validator.getValidateResult().getAllErrorInfo().isEmpty()) {
                result.getValidateResult().addValidateError(validator.getValidateResult());
                for (OperateErrorInfo error : validator.getValidateResult().getAllErrorInfo()) {
                    failed.add(error.getDataEntity().getDataEntity());
                }
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject row : dataEntities) {
            if (!failed.contains(row)) {
                passed.add(row);
            }
        }
        result.setSuccess(failed.isEmpty());
        if (passed.isEmpty()) {
            return result;
        }
        DynamicObject[] rows = passed.toArray(new DynamicObject[0]);

        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(rows);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.beforeExecuteOperationTransaction(beforeArgs);
        }
        BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(rows);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.beginOperationTransaction(beginArgs);
        }
        for (DynamicObject row : rows) {
            builtInEffect(opKey, entityName, row);
            result.getSuccessPkIds().add(row.getPkValue());
        }
        return result;
    }

    private static void builtInEffect(String opKey, String entityName, DynamicObject row) {
        switch (opKey) {
            case "save":
                DataStore.save(row);
                break;
            case "delete":
                DataStore.delete(entityName, row.getPkValue());
                break;
            case "submit":
                row.set("billstatus", "B");
                DataStore.save(row);
                break;
            case "audit":
                row.set("billstatus", "C");
                DataStore.save(row);
                break;
            case "disable":
                row.set("enable", "0");
                DataStore.save(row);
                break;
            default:
                break;
        }
    }
}
