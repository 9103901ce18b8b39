/*
 * Holds one customs-declaration invoicing rule set and turns its show-fields text into a lookup
 * map. A fresh instance works before any setter runs: quantity source 3, specification flag 1 and
 * a comma as the remark separator. getShowFiledsMap parses showFields again on each call, so a
 * later setShowFields takes effect at once; the tax class map is stored as given.
 */
package kd.imc.sim.common.dto.bgd.config;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 报关单开票规则(bdm_customs_config)：数量取值(1法定第一数量、2法定第二数量、3成交数量)、是否带出规格型号、
 * 备注取哪些字段及分隔符、备注中带字段名的字段（字段=名称，逗号分隔）
 */
public class BgdConfig {

    private String numConfig = "3";
    private String specConfig = "1";
    private String remarkKeys;
    private String splitRemark = ",";
    private String showFields;
    private Map<String, DynamicObject> taxClassCodeObjMap;

    public String getNumConfig() {
        return numConfig;
    }

    public void setNumConfig(String numConfig) {
        this.numConfig = numConfig;
    }

    public String getSpecConfig() {
        return specConfig;
    }

    public void setSpecConfig(String specConfig) {
        this.specConfig = specConfig;
    }

    public String getRemarkKeys() {
        return remarkKeys;
    }

    public void setRemarkKeys(String remarkKeys) {
        this.remarkKeys = remarkKeys;
    }

    public String getSplitRemark() {
        return splitRemark;
    }

    public void setSplitRemark(String splitRemark) {
        this.splitRemark = splitRemark;
    }

    public String getShowFields() {
        return showFields;
    }

    public void setShowFields(String showFields) {
        this.showFields = showFields;
    }

    /**
     * 备注中带名称的字段：字段 -> 名称
     */
    public Map<String, String> getShowFiledsMap() {
        // LinkedHashMap keeps the fields in the order they were written in showFields.
        Map<String, String> map = new LinkedHashMap<>();
        // defaultString turns null into an empty string, and StringUtils.split drops empty tokens,
        // so a null, empty or ",," setting gives an empty map instead of an exception.
        for (String pair : StringUtils.split(StringUtils.defaultString(showFields), ',')) {
            // Limit 2 splits only at the first '=': "a=b=c" gives key a with name b=c, and a pair
            // with no '=' maps its key to an empty name.
            String[] kv = pair.split("=", 2);
            // Only the key is trimmed, not the name, and a repeated key overwrites the earlier
            // name.
            map.put(kv[0].trim(), kv.length > 1 ? kv[1] : "");
        }
        return map;
    }

    public Map<String, DynamicObject> getTaxClassCodeObjMap() {
        return taxClassCodeObjMap;
    }

    public void setTaxClassCodeObjMap(Map<String, DynamicObject> taxClassCodeObjMap) {
        this.taxClassCodeObjMap = taxClassCodeObjMap;
    }
}
