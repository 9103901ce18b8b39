// Stand-in of the Kingdee platform (kd.bos): the host runner's server-side commands: op, task, print.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.DecimalField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class ServerCommands {

    private ServerCommands() {
    }

    public static void register(Map<String, Command> commands) {
        commands.put("op", ServerCommands::op);
        commands.put("task", ServerCommands::task);
        commands.put("print", ServerCommands::print);
    }

    /** op <entity> <opKey> <id>[,<id>...] */
    private static void op(List<String> args, HostRunner.Out out) {
        String entity = args.get(0);
        String opKey = args.get(1);
        List<DynamicObject> rows = new ArrayList<>();
        for (String id : args.get(2).split(",")) {
            DynamicObject row = DataStore.find(entity, id.trim());
            if (row == null) {
                out.println("no " + entity + " row " + id);
            } else {
                rows.add(row);
            }
        }
        OperationResult result = OperationServiceHelper.executeOperate(opKey, entity, rows.toArray(new DynamicObject[0]), OperateOption.create());
        for (ValidateResult validateResult : result.getValidateResult().getValidateErrors()) {
            for (OperateErrorInfo error : validateResult.getAllErrorInfo()) {
                out.println("error " + error.getPkValue() + ": " + error.getMessage());
            }
        }
        out.println((result.isSuccess() ? "success" : "failed") + ", done for " + result.getSuccessPkIds());
    }

    /** task <jobId or class> [<json params>]: Registry kind "task" maps a job id to its class. */
    private static void task(List<String> args, HostRunner.Out out) {
        List<String> names = Registry.names("task", args.get(0));
        String className = names.isEmpty() ? args.get(0) : names.get(0);
        Map<String, Object> params = new HashMap<>();
        if (args.size() > 1) {
            params.putAll(JSON.parseObject(args.get(1)));
        }
        AbstractTask task = (AbstractTask) Registry.newInstance(className);
        task.execute(RequestContext.get(), params);
        out.println("task " + className + " finished");
    }

    /** print <templateId> <entity> <id>: the main data row is the bill's own values; prints the plug-ins' custom rows. */
    private static void print(List<String> args, HostRunner.Out out) {
        String entity = args.get(1);
        DynamicObject bill = DataStore.find(entity, args.get(2));
        if (bill == null) {
            out.println("no " + entity + " row " + args.get(2));
            return;
        }
        DataRowSet mainRow = new DataRowSet();
        for (Map.Entry<String, Object> e : bill.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof BigDecimal) {
                mainRow.put(e.getKey(), new DecimalField((BigDecimal) v));
            } else if (v instanceof String) {
                mainRow.put(e.getKey(), new TextField((String) v));
            }
        }
        CustomDataLoadEvent evt = new CustomDataLoadEvent(new CustomDataSource(entity, bill.getPkValue(), mainRow));
        for (Object plugIn : Registry.instances("print", args.get(0))) {
            ((AbstractPrintPlugin) plugIn).loadCustomData(evt);
        }
        for (DataRowSet row : evt.getCustomDataRows()) {
            StringBuilder line = new StringBuilder("row:");
            for (Map.Entry<String, Field> f : row.getFields().entrySet()) {
                Object v = f.getValue().getValue();
                line.append(' ').append(f.getKey()).append('=').append(v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v);
            }
            out.println(line.toString());
        }
    }
}
