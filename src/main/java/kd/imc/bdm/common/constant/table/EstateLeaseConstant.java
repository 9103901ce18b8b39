/*
 * Field names that are copied from specific business info onto a billing request, grouped into
 * construction, estate lease, estate sale, and all fields.
 */
package kd.imc.bdm.common.constant.table;

/**
 * 特定业务信息(不动产、建筑服务)带到开票申请单上的字段
 */
public final class EstateLeaseConstant {

    public static final String[] BUILD_INFO_STRING = {"detailaddress", "crosscitysign", "buildingname", "landtaxno"};
    public static final String[] ESTATE_LEASE_INFO_STRING = {"estateid", "detailaddress", "crosscitysign", "areaunit",
        "startleasedate", "endleasedate"};
    public static final String[] ESTATE_SALE_INFO_STRING = {"estateid", "detailaddress", "crosscitysign", "areaunit",
        "estatecode", "landtaxno", "approvedprice", "actualturnover"};
    /**
     * Holds each of the 11 distinct names in the three arrays above exactly once, with no name of
     * its own.
     */
    public static final String[] ESTATE_ALL_INFO_STRING = {"estateid", "detailaddress", "crosscitysign", "areaunit",
        "startleasedate", "endleasedate", "estatecode", "landtaxno", "approvedprice", "actualturnover", "buildingname"};

    private EstateLeaseConstant() {
    }
}
