/*
 * Runs every enabled automatic business task in a fixed order of types, letting only one run
 * proceed at a time. A distributed lock and a cache marker detect a run already in progress, and a
 * run that finds the marker returns at once. Each enabled bdm_auto_task record goes to the handler
 * that HandleBusinessFacotry returns for it. The finally block removes the marker on every exit.
 */
package kd.imc.sim.schedule.redconfirm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.EnableStatusEnum;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.schedule.factory.HandleBusinessFacotry;
import kd.imc.sim.schedule.service.BusinessAutoHandle;

import org.apache.commons.lang3.time.StopWatch;

/**
 * 自动处理业务任务的定时任务，按类型顺序执行已启用的自动任务。
 */
public class AutoHandleBusinessTask extends AbstractTask {
    private static Log LOGGER = LogFactory.getLog(AutoHandleBusinessTask.class);

    /**
     * 执行定时任务。
     *
     * @param requestContext 该参数包含了请求的上下文信息
     * @param params         该参数包含了作业的参数信息
     * @throws KDException 当执行异常时，抛出此异常
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        String cacheKey = "AutoHandleBusinessTaskCache";

        // 使用try...finally确保缓存被移除，避免阻塞下次定时任务
        try {
            // tryLock waits up to 500 ms; if the lock is not obtained, nothing runs and control
            // falls through to the finally block.
            try (DLock myLock = DLock.create(cacheKey)) {
                // 尝试获取锁
                if (myLock.tryLock(500)) {
                    String cacheValue = CacheHelper.get(cacheKey);
                    // A non-blank marker means another run is active, so this one stops without
                    // loading any tasks.
                    if (StringUtils.isNotBlank(cacheValue)) {
                        LOGGER.info("AutoHandleBusinessTask is Running,this task is stopped");
                        return;
                    }
                    // The marker expires after 30 * 60 = 1800 units, so a run that dies without
                    // reaching the finally block cannot block later runs forever.
                    CacheHelper.put(cacheKey, "id", 30 * 60);
                    LOGGER.info("AutoHandleBusinessTaskStart");
                    QFilter filter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getStatus());

                    DynamicObject[] autoTasks = BusinessDataServiceHelper.load("bdm_auto_task",
                            PropertieUtil.getAllPropertiesSplitByComma("bdm_auto_task", true),
                            filter.toArray(), "type desc");
                    StopWatch sw = new StopWatch();
                    sw.start();

                    List<String> executeSeq = new ArrayList<String>();
                    // This sequence sets the run order, overriding the "type desc" sort of the
                    // load; a record whose type is not in this list is never run.
                    Collections.addAll(executeSeq, "1", "2", "0", "3", "4");
                    for (String exeType : executeSeq) {
                        // Records are rescanned once per type, so with 5 types and 10 records
                        // there are 50 comparisons; each record runs at most once.
                        for (DynamicObject auto : autoTasks) {
                            if (exeType.equals(auto.getString("type"))) {
                                BusinessAutoHandle service = HandleBusinessFacotry.getIssueInvoice(auto);
                                if (null != service) {
                                    try {
                                        service.handleTask(auto);
                                    } catch (Exception e) {
                                        LOGGER.error("AutoHandleBusinessTask" + e.getMessage(), e);
                                    }
                                } else {
                                    LOGGER.info("notSupportTaskNumber:" + auto.getString("number"));
                                }
                                sw.split();
                                // getTime gives elapsed time since start, so each logged value is
                                // the total so far, not this task's own duration.
                                LOGGER.info(String.format("redConfirmAutoTask,number[%s],time[%s]", auto.getString("number"), sw.getTime()));

                            }
                        }
                    }

                }
            }
        } finally {
            // 移除运行标记缓存
            CacheHelper.remove(cacheKey);
        }
    }


}
