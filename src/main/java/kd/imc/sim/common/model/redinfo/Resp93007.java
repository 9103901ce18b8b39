/*
 * Holds the download response's total record count and its red-information rows as raw JSON
 * objects.
 */
package kd.imc.sim.common.model.redinfo;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * 红字信息表下载的应答：总记录数与红字信息表（字段同 sim_red_info，明细在 items）
 */
public class Resp93007 {

    private Integer zjls;
    private List<JSONObject> hzxxb = new ArrayList<>();

    public Integer getZjls() {
        return zjls;
    }

    public void setZjls(Integer zjls) {
        this.zjls = zjls;
    }

    public List<JSONObject> getHzxxb() {
        return hzxxb;
    }

    public void setHzxxb(List<JSONObject> hzxxb) {
        // A null list is replaced with an empty one, so getHzxxb never returns null.
        this.hzxxb = hzxxb == null ? new ArrayList<>() : hzxxb;
    }
}
