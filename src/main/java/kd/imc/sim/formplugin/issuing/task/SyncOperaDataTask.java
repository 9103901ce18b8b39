/*
 * Scheduled task that pulls bill numbers from each configured external billing source and
 * processes every bill one at a time, under a distributed lock so only one node runs it at once.
 * Run parameters come from the scheduler map, and missing start and end dates default to the
 * current day's bounds. For each source config loaded by system code, OperaCommonLogicService
 * first fills a set of bill numbers and then handles each number. Results go into success and
 * error lists shared across all sources. The totals are logged and written once to an interface
 * log at the end.
 */
package kd.imc.sim.formplugin.issuing.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;
import kd.imc.sim.billcenter.sys.OperaCommonLogicService;

import org.apache.commons.lang3.StringUtils;

public class SyncOperaDataTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(SyncOperaDataTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException{
        logger.info("SyncOperaDataTask，开启同步Opera数据的功能！");

        // 分布式锁
        String lockKey = SyncOperaDataTask.class.getName();
        // Try-with-resources closes the lock on every exit path; when tryLock fails, the run only
        // logs an error.
        try (DLock dLock = DLock.create(lockKey);) {
            // 加锁成功，执行业务
            if (dLock.tryLock(1000)) {
                logger.info("SyncOperaDataTask,触发同步Opera订单数据开始。。。");
                //下面是具体的获取数据逻辑

                String billNo = (String) map.get("billNo");
                String phoneNumber = (String) map.get("phoneNumber");
                String blockCode = (String) map.get("blockCode");
                String startDate = (String) map.get("startDate");
                // A null or empty start date falls back to the formatted start of today, and the
                // end date below follows the same rule with the end of today.
                if (StringUtils.isEmpty(startDate)){
                    startDate = DateUtils.format(DateUtils.getDayStart(new Date()));
                }
                String endDate = (String) map.get("endDate");
                if (StringUtils.isEmpty(endDate)){
                    endDate = DateUtils.format(DateUtils.getDayEnd(new Date()));
                }
                logger.info("SyncOperaDataTask, billNo:{}, phoneNumber:{}, blockCode:{}, startDate:{}, endDate:{}", billNo, phoneNumber, blockCode, startDate, endDate);

                BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();

                //读取外部账单系统的信息
                List<String> systemCodeList = orgMappingService.getSystemCodeListMethod();

                QFilter qFilter = new QFilter("number", "in", systemCodeList);
                DynamicObjectCollection dynamicObjectCollection = orgMappingService.loadSystemCfgDataByCondition(qFilter);
                logger.info("读取的Opera数据源共有：{}", dynamicObjectCollection.size());

                // The array captures the caller's parameters here. Reassigning billNo inside the
                // loop later does not change its first element, so the final interface log still
                // records the original values.
                String[] paramArray = new String[]{billNo, phoneNumber, blockCode, startDate, endDate};

                List<Object> successMsgList = new ArrayList<>(16);
                List<Object> errorMsgList = new ArrayList<>(16);

                OperaCommonLogicService operaCommonLogicService = new OperaCommonLogicService();

                for (DynamicObject frontSystemObject : dynamicObjectCollection){
                    // A fresh set for each source removes duplicate bill numbers returned by that
                    // source only.
                    Set<String> billNoSet = new HashSet<>(16);
                   operaCommonLogicService.dealGetOperaBillNoMethod(frontSystemObject, paramArray, billNoSet);

                    logger.info("定时任务拉取订单号列表数量是:{}", billNoSet.size());
                    //再根据billNo发票开具的订单号
                    Iterator<String> iterator = billNoSet.iterator();
                    while (iterator.hasNext()){
                        billNo = iterator.next();
                        // Each bill is handled with only its number as the condition; the phone,
                        // block code and date slots are null.
                        String[] conditionArray = new String[] {billNo, null, null, null, null};
                        operaCommonLogicService.dealCreateDBConnMethod(frontSystemObject, conditionArray, successMsgList, errorMsgList);
                    }
                }
                logger.info("定时任务执行成功的数量是：{}，失败的数量是:{}", successMsgList.size(), errorMsgList.size());
                operaCommonLogicService.dealSaveInterfaceLogMethod(null, paramArray, "定时任务同步账单数据", successMsgList.size(), errorMsgList.size());

            } else {
                logger.error("SyncOperaDataTask-当前定时任务的线程未获取到相关的锁机制！");
            }
        } catch (Throwable e) {
            throw e;
        }

        logger.info("SyncOperaDataTask，结束同步Opera数据的功能！");
    }

}
