/*
 * Wraps the list of monthly summary entries that LqptService parses out of respData for a
 * summaryQuery request.
 */
package kd.imc.bdm.lqpt.model.response.base.summary;

import java.util.List;

/**
 * 乐企发票汇总确认信息查询结果
 */
public class SummaryQueryResponse {

    private List<SummaryQueryDetailResponse> fphzqrxxList;

    public List<SummaryQueryDetailResponse> getFphzqrxxList() {
        return fphzqrxxList;
    }

    public void setFphzqrxxList(List<SummaryQueryDetailResponse> fphzqrxxList) {
        this.fphzqrxxList = fphzqrxxList;
    }
}
