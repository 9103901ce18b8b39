package kd.imc.bdm.common.util;

/**
 * 动态对象工具，成员继承自发票云公共的 {@link kd.ismc.dim.common.util.DynamicObjectUtil}
 */
public class DynamicObjectUtil extends kd.ismc.dim.common.util.DynamicObjectUtil {
}
