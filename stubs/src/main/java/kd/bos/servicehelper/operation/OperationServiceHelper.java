// Stand-in of the Kingdee platform (kd.bos): runs an operation: its registered plug-ins and validators in the platform's order, with the built-in effect inside the transaction.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDException;
import kd.bos.host.DataStore;
import kd.bos.host.Registry;

public class OperationServiceHelper {

    private static final List<String> BUILT_IN = Arrays.asList("save", "delete", "rollbackdelete", "submit", "audit", "unsubmit", "unaudit", "disable");

    /** The stored rows of the given ids (ids not stored are left out). */
    public static OperationResult executeOperate(String opKey, String entityName, Object[] ids, OperateOption option) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject row = DataStore.find(entityName, id);
            if (row != null) {
                rows.add(row);
            }
        }
        return executeOperate(opKey, entityName, rows.toArray(new DynamicObject[0]), option);
    }

    /**
     * Registry kind "operation", key "entity.opKey": the operation's plug-in classes, and validator classes
     * (the validators of the operation's metadata, given to the plug-ins in onAddValidators).
     */
    public static OperationResult executeOperate(String opKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        OperateOption operateOption = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        String key = entityName + "." + opKey;
        if (!BUILT_IN.contains(opKey) && !Registry.section("operation").containsKey(key) && !Registry.section("optype").containsKey(key)) {
            // an operation the entity's metadata does not hold
            result.setSuccess(false);
            result.setMessage("operation not found: " + key);
            return result;
        }
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs(dataEntities);
        for (Object registered : Registry.instances("operation", entityName + "." + opKey)) {
            if (registered instanceof AbstractValidator) {
                validatorArgs.addValidator((AbstractValidator) registered);
            } else {
                AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) registered;
                plugIn.initialize(operateOption, result);
                plugIns.add(plugIn);
            }
        }
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.setOperateKey(opKey);
        }

        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.onPreparePropertys(prepareArgs);
        }
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.onAddValidators(validatorArgs);
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i]);
        }
        Set<DynamicObject> failed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.setOperateKey(opKey);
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
        Object snapshot = DataStore.snapshot();
        try {
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beforeExecuteOperationTransaction(beforeArgs);
            }
            BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(opKey, beforeArgs.getDataEntities());
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beginOperationTransaction(beginArgs);
            }
            rows = beginArgs.getDataEntities();
            // Registry kind "optype": the type of an operation whose key is not a built-in one (e.g. a save-type "openinvoice")
            List<String> type = Registry.names("optype", entityName + "." + opKey);
            for (DynamicObject row : rows) {
                builtInEffect(type.isEmpty() ? opKey : type.get(0), entityName, row);
            }
            EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(rows);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.endOperationTransaction(endArgs);
            }
        } catch (KDException e) {
            // the transaction is rolled back
            DataStore.restore(snapshot);
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            return result;
        } catch (RuntimeException e) {
            DataStore.restore(snapshot);
            throw e;
        }
        for (DynamicObject row : rows) {
            result.getSuccessPkIds().add(row.getPkValue());
            result.getBillNos().put(row.getPkValue(), row.getString("billno"));
        }
        AfterOperationArgs afterArgs = new AfterOperationArgs(rows);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.afterExecuteOperationTransaction(afterArgs);
        }
        return result;
    }

    private static void builtInEffect(String opKey, String entityName, DynamicObject row) {
        switch (opKey) {
            case "save":
                DataStore.save(row);
                break;
            case "delete":
            case "rollbackdelete":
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
            case "unsubmit":
                row.set("billstatus", "A");
                DataStore.save(row);
                break;
            case "unaudit":
                row.set("billstatus", "B");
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
