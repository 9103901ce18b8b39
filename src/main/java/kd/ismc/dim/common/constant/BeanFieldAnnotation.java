package kd.ismc.dim.common.constant;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * bean字段与dynamicObject字段的对应关系
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BeanFieldAnnotation {

    /**
     * dynamicObject中的字段名
     */
    String dynamicFiled();

    /**
     * BigDecimal字段保留的小数位
     */
    int scale() default 2;

    /**
     * List字段中元素的类型
     */
    Class<?> classType() default Object.class;
}
