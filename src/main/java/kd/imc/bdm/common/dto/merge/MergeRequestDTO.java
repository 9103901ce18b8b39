/*
 * Describes one merge request: flags for merging bills and merging their detail lines, plus the
 * bills to merge. The fields have only getters, so a request is filled through the nested Builder.
 * Each Builder method sets one field and returns the same builder for chaining.
 */
package kd.imc.bdm.common.dto.merge;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据合并请求：是否合并单据、是否合并明细、待合并的单据
 */
public class MergeRequestDTO {

    private boolean mergeBill;
    private boolean mergeBillDetail;
    private DynamicObject[] bills;

    public boolean isMergeBill() {
        return mergeBill;
    }

    public boolean isMergeBillDetail() {
        return mergeBillDetail;
    }

    public DynamicObject[] getBills() {
        return bills;
    }

    public static class Builder {

        /**
         * The builder holds a single request, and build returns that same object, so builder calls
         * made after build still change the returned request.
         */
        private final MergeRequestDTO request = new MergeRequestDTO();

        public Builder mergeBill(Boolean mergeBill) {
            // Boolean.TRUE.equals turns null or false into false, so an option left unset never
            // enables merging.
            request.mergeBill = Boolean.TRUE.equals(mergeBill);
            return this;
        }

        public Builder mergeBillDetail(Boolean mergeBillDetail) {
            request.mergeBillDetail = Boolean.TRUE.equals(mergeBillDetail);
            return this;
        }

        /**
         * The array reference is stored as passed, so later changes to that array show up in the
         * request.
         */
        public Builder bills(DynamicObject[] bills) {
            request.bills = bills;
            return this;
        }

        public MergeRequestDTO build() {
            return request;
        }
    }
}
