/*
 * Marks a handler method with one or more callback ids and a callback kind; runtime retention lets
 * reflection read both at run time.
 */
package kd.imc.bdm.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kd.imc.bdm.common.constant.CallBackEnum;

/**
 * 标记回调处理方法：value为回调标识（关闭回调的actionId或确认框的callBackId），callback为回调类型
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CallBackAnnotation {

    /**
     * An array, so a single method can answer several ids.
     */
    String[] value();

    CallBackEnum callback();
}
