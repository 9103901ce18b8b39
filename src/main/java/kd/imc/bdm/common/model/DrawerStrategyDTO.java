/*
 * Mutable bean that pairs a strategy value and a person name for each of the three roles: drawer,
 * payee and reviewer.
 */
package kd.imc.bdm.common.model;

/**
 * 组织的开票人策略(bdm_drawer_strategy)：开票人、收款人、复核人各自的取值策略及策略指定的人员
 */
public class DrawerStrategyDTO {

    private String drawerStrategy;
    private String payeeStrategy;
    private String reviewerStrategy;
    /**
     * The name fields are independent of the strategy fields; nothing here checks that a name is
     * set when its strategy needs one.
     */
    private String drawerName;
    private String payeeName;
    private String reviewerName;

    public String getDrawerStrategy() {
        return drawerStrategy;
    }

    public void setDrawerStrategy(String drawerStrategy) {
        this.drawerStrategy = drawerStrategy;
    }

    public String getPayeeStrategy() {
        return payeeStrategy;
    }

    public void setPayeeStrategy(String payeeStrategy) {
        this.payeeStrategy = payeeStrategy;
    }

    public String getReviewerStrategy() {
        return reviewerStrategy;
    }

    public void setReviewerStrategy(String reviewerStrategy) {
        this.reviewerStrategy = reviewerStrategy;
    }

    public String getDrawerName() {
        return drawerName;
    }

    public void setDrawerName(String drawerName) {
        this.drawerName = drawerName;
    }

    public String getPayeeName() {
        return payeeName;
    }

    public void setPayeeName(String payeeName) {
        this.payeeName = payeeName;
    }

    public String getReviewerName() {
        return reviewerName;
    }

    public void setReviewerName(String reviewerName) {
        this.reviewerName = reviewerName;
    }
}
