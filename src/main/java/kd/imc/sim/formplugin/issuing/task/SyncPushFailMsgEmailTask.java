/*
 * Scheduled task that re-pushes failed email and SMS messages and then deletes old records, all
 * under a distributed lock keyed by the class name. A cache entry marks the task as running from
 * before the lock attempt until the finally block removes it, whether or not the lock was
 * obtained.
 */
package kd.imc.sim.formplugin.issuing.task;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.imc.bdm.common.service.PushFailMsgEmailService;
import kd.imc.bdm.common.util.CacheHelper;

public class SyncPushFailMsgEmailTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(SyncPushFailMsgEmailTask.class);
    private static final String CLASS_NAME = SyncPushFailMsgEmailTask.class.getName();
    private static final int DATA_SAVE_MONTH = 3;
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("【短信邮件失败任务】定时任务开始");
        try (DLock dLock = DLock.create(CLASS_NAME)) {
            CacheHelper.put(CLASS_NAME + "run", CLASS_NAME);
            if (dLock.tryLock(1000)) {
                LOGGER.info("【短信邮件失败任务】推送失败邮件和短信开始");
                Date lastCreateTime = null;
                // Records are paged by creation time: each batch is fetched after lastCreateTime,
                // which advances to the newest non-null createtime seen. For example, a batch
                // created at 10:00 and 10:05 makes the next query start after 10:05. An empty or
                // null batch ends the loop.
                while (true){
                    // 获取上次创建时间之后的待推送邮件、短信记录
                    DynamicObject[] needPushRecords = PushFailMsgEmailService.getNeedPushRecordArray(lastCreateTime);
                    if(needPushRecords == null || needPushRecords.length ==0){
                        break;
                    }
                    // 遍历记录
                    for(DynamicObject record : needPushRecords){
                        Date createTime = record.getDate("createtime");
                        if(lastCreateTime == null || (createTime != null && createTime.after(lastCreateTime))) {
                            lastCreateTime = createTime;
                        }
                        PushFailMsgEmailService.rePushMsgEmail(record);
                    }
                }
                LOGGER.info("【短信邮件失败任务】推送失败邮件和短信结束，开始删除历史数据");
                // Old records are cleared using a retention value of three months.
                PushFailMsgEmailService.clearMoreDataByMonth(DATA_SAVE_MONTH);
                LOGGER.info("【短信邮件失败任务】删除历史数据完成");
                LOGGER.info("【短信邮件失败任务】定时任务结束");
            }
        } finally {
            CacheHelper.remove(CLASS_NAME + "run");
        }
    }
}
