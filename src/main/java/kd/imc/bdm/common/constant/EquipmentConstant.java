/*
 * Sorts a device type code into device kinds. Each check calls equals on the literal, so a null
 * type gives false from all three methods.
 */
package kd.imc.bdm.common.constant;

/**
 * 税控设备的种类（按设备类型代码，见 EquipmentType）
 */
public final class EquipmentConstant {

    private EquipmentConstant() {
    }

    /**
     * 金税盘
     */
    public static boolean isJspDevice(String equipmentType) {
        return "2".equals(equipmentType);
    }

    /**
     * 税控盘
     */
    public static boolean isSkpDevice(String equipmentType) {
        return "1".equals(equipmentType);
    }

    /**
     * 开具OFD版式的设备：税务UKey、税控虚拟UKey
     */
    public static boolean isOfdDevice(String equipmentType) {
        return "0".equals(equipmentType) || "3".equals(equipmentType);
    }
}
