/*
 * Scheduled task that logs the start and end of a Gourmet sync run under a distributed lock.
 * Inside the lock it only logs a message and evaluates today's start and end dates.
 */
package kd.imc.sim.formplugin.issuing.task;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.imc.bdm.common.util.DateUtils;

public class SyncGourmetDataTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(SyncGourmetDataTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException{

        logger.info("SyncGourmetDataTask，开启同步Gourmet数据的功能！");

        // 分布式锁
        String lockKey = SyncOperaDataTask.class.getName();
        // The lock key is SyncOperaDataTask's class name, so this task and SyncOperaDataTask
        // contend for one lock and cannot run their locked sections at the same time.
        try (DLock dLock = DLock.create(lockKey);) {
            // 加锁成功，执行业务
            if (dLock.tryLock(1000)) {
                logger.info("SyncGourmetDataTask,触发同步Gourmet订单数据开始。。。");
                DateUtils.getDayStart(new Date());
                DateUtils.getDayEnd(new Date());

            } else {
                logger.error("SyncGourmetDataTask-当前定时任务的线程未获取到相关的锁机制！");
            }
        } catch (Throwable e) {
            throw e;
        }

        logger.info("SyncGourmetDataTask，结束同步Gourmet数据的功能！");
    }


}
