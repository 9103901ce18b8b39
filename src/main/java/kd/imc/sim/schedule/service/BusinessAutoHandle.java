package kd.imc.sim.schedule.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @description 自动任务处理接口
 */
public interface BusinessAutoHandle {

    String RED_CONFIRM_ISSUE = "0";
    String RED_CONFIRM_UPDATE = "1";
    String RED_CONFIRM_DOWNLOAD = "";
    String RED_CONFIRM_CONFIRM = "2";
    String DOWNLOAD_INVOICE = "3";
    String UPDATE_INVOICE_PURPOSE_STATUS = "4";


    /**
     * 是否处理此任务
     * @param autoTaskObj 自动任务
     * @return true处理，false不处理
     */
    boolean supportTask(DynamicObject autoTaskObj);

    /**
     * 处理任务
     * @param autoTaskObj 自动任务
     */
    void handleTask(DynamicObject autoTaskObj);

}
