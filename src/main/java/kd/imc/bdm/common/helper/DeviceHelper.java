/*
 * Recognises the two equipment type codes, "0" and "3", whose devices produce OFD layout files.
 */
package kd.imc.bdm.common.helper;

/**
 * 税控设备
 */
public final class DeviceHelper {

    private DeviceHelper() {
    }

    /**
     * 开出ofd版式文件的设备：税务UKey（0）、税控虚拟UKey（3）
     */
    public static boolean isOfdDevice(String equipmentType) {
        return "0".equals(equipmentType) || "3".equals(equipmentType);
    }
}
