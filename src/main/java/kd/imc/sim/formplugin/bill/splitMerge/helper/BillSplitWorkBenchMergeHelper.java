/*
 * Offers a stateless helper for the split-merge workbench that deep-copies JSON by serializing it
 * and parsing it again.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 拆分合并工作台的工具
 */
public final class BillSplitWorkBenchMergeHelper {

    private BillSplitWorkBenchMergeHelper() {
    }

    /**
     * 深拷贝（明细、关系的json）
     */
    public static JSONObject cloneJSONObject(JSONObject json) {
        return JSON.parseObject(json.toJSONString());
    }
}
