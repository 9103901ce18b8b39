/*
 * Represents one negative bill during blue-invoice matching. Its id, seller tax number and lines
 * are loaded from a record through the BeanFieldAnnotation mappings, while the red reason,
 * matching config, header extension values and per-run sets are attached later through setters.
 * The sets are stored by reference, so handing the same set objects to several bills lets each
 * bill see the invoices and lines already taken by the others.
 */
package kd.imc.sim.common.dto.minusbill;

import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.ismc.dim.common.constant.BeanFieldAnnotation;

/**
 * 待匹配蓝票的负数单据（开票申请单、合并单或匹配单）
 */
public class MinusBillDTO {

    /**
     * Each annotation names the record field a member is loaded from; the id, seller tax number
     * and lines have no setters, so they can be filled only by reflection.
     */
    @BeanFieldAnnotation(dynamicFiled = "id")
    private Long mergebillId;
    @BeanFieldAnnotation(dynamicFiled = "salertaxno")
    private String salertaxno;
    /**
     * Lines come from the sim_original_bill_item entry, each built as a MinusBillItemDTO through
     * classType.
     */
    @BeanFieldAnnotation(dynamicFiled = "sim_original_bill_item", classType = MinusBillItemDTO.class)
    private List<MinusBillItemDTO> items;
    private String redreason;
    /**
     * The config has no annotation, so it must be set explicitly before matching reads it.
     */
    private MinusBillMatchConfig config;
    /** 匹配配置的表头字段在单据上的值 */
    private JSONObject headExtJson;
    /** 本次匹配中已被其他单据占用的蓝票 */
    private Set<Long> matchInvoiceIds;
    /** 本次匹配中已匹配的蓝票明细（蓝票id_明细id） */
    private Set<String> matchInvoiceItems;

    public Long getMergebillId() {
        return mergebillId;
    }

    public String getSalertaxno() {
        return salertaxno;
    }

    public List<MinusBillItemDTO> getItems() {
        return items;
    }

    public String getRedreason() {
        return redreason;
    }

    public void setRedreason(String redreason) {
        this.redreason = redreason;
    }

    public MinusBillMatchConfig getConfig() {
        return config;
    }

    public void setConfig(MinusBillMatchConfig config) {
        this.config = config;
    }

    public JSONObject getHeadExtJson() {
        return headExtJson;
    }

    public void setHeadExtJson(JSONObject headExtJson) {
        this.headExtJson = headExtJson;
    }

    public Set<Long> getMatchInvoiceIds() {
        return matchInvoiceIds;
    }

    public void setMatchInvoiceIds(Set<Long> matchInvoiceIds) {
        this.matchInvoiceIds = matchInvoiceIds;
    }

    /**
     * Entries are the invoice id and line id joined by an underscore, so any lookup must build the
     * key the same way, for example 1001_2002.
     */
    public Set<String> getMatchInvoiceItems() {
        return matchInvoiceItems;
    }

    public void setMatchInvoiceItems(Set<String> matchInvoiceItems) {
        this.matchInvoiceItems = matchInvoiceItems;
    }
}
