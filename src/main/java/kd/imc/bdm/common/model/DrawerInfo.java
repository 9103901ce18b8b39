/*
 * Immutable holder of three names, drawer, payee and reviewer, all set once by the constructor.
 */
package kd.imc.bdm.common.model;

/**
 * 开票人、收款人、复核人
 */
public class DrawerInfo {

    private String drawer;
    private String payee;
    private String reviewer;

    public DrawerInfo(String drawer, String payee, String reviewer) {
        this.drawer = drawer;
        this.payee = payee;
        this.reviewer = reviewer;
    }

    public String getDrawer() {
        return drawer;
    }

    public String getPayee() {
        return payee;
    }

    public String getReviewer() {
        return reviewer;
    }
}
