/*
 * Retries invoice delivery by email and SMS that failed before; each failure is a row of
 * bdm_push_fail_record. getNeedPushRecordArray loads pending rows (pushstatus "0"), oldest first.
 * rePushMsgEmail resends one row through SendMsgEmailService and writes back its new status, retry
 * count and reason. clearMoreDataByMonth removes old rows. The retry count on each row is the only
 * state carried from one run to the next.
 */
package kd.imc.bdm.common.service;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.SendMsgEmailService;

/**
 * 发票交付（邮件、短信）推送失败的记录 bdm_push_fail_record：invoiceid 发票、email、phone、pushstatus（0待重推、1成功、2失败）、
 * retrytimes 重推次数、failreason、createtime
 */
public final class PushFailMsgEmailService {

    private static final Log LOGGER = LogFactory.getLog(PushFailMsgEmailService.class);
    private static final String RECORD = "bdm_push_fail_record";
    private static final int PAGE_SIZE = 100;
    /**
     * A row stays pending until this many attempts have failed, counting the attempt that just
     * ran.
     */
    private static final int MAX_RETRY_TIMES = 3;

    private PushFailMsgEmailService() {
    }

    /**
     * 创建时间在lastCreateTime之后（为空时不限）待重推的记录，按创建时间排序
     */
    public static DynamicObject[] getNeedPushRecordArray(Date lastCreateTime) {
        QFilter filter = new QFilter("pushstatus", "=", "0");
        if (lastCreateTime != null) {
            filter.and("createtime", ">", lastCreateTime);
        }
        // Loads up to PAGE_SIZE rows in createtime order. The filter is strictly later than
        // lastCreateTime, so passing the last loaded row's createtime gives the rows after it.
        return BusinessDataServiceHelper.load(RECORD, "invoiceid,email,phone,pushstatus,retrytimes,failreason,createtime",
                filter.toArray(), "createtime asc", PAGE_SIZE);
    }

    /**
     * 重推一条记录的邮件、短信；失败满3次不再重推
     */
    public static void rePushMsgEmail(DynamicObject record) {
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(record.getLong("invoiceid"), "sim_vatinvoice");
        // The count is raised before sending, so it already includes this attempt.
        int retryTimes = record.getInt("retrytimes") + 1;
        record.set("retrytimes", retryTimes);
        // A missing invoice fails the row at once, whatever its retry count.
        if (invoice == null) {
            record.set("pushstatus", "2");
            record.set("failreason", "发票不存在");
        } else {
            JSONObject result = SendMsgEmailService.sendMultiMsgJson(invoice, record.getString("phone"), record.getString("email"));
            boolean success = "0".equals(result.getString("pushStatus"));
            // Success gives "1". A failure gives "2" once the count reaches 3, otherwise "0" so
            // the row is picked up again. For example, a row at retrytimes 2 that fails again
            // becomes 3 and is closed as "2".
            record.set("pushstatus", success ? "1" : retryTimes >= MAX_RETRY_TIMES ? "2" : "0");
            // The email and SMS messages are joined with a space and trimmed, so a single message
            // stands alone without padding.
            record.set("failreason", success ? "" : StringUtils.trim(StringUtils.defaultString(result.getString("emailErrorMsg"))
                    + " " + StringUtils.defaultString(result.getString("phoneErrorMsg"))));
        }
        LOGGER.info("rePushMsgEmail " + record.getPkValue() + " -> " + record.getString("pushstatus"));
        ImcSaveServiceHelper.update(record);
    }

    /**
     * 删除months个月前的记录
     */
    public static void clearMoreDataByMonth(int months) {
        // Deletes every row created before the current time shifted back by months, whatever its
        // status.
        DeleteServiceHelper.delete(RECORD, new QFilter("createtime", "<", DateUtils.addMonth(new Date(), -months)).toArray());
    }
}
