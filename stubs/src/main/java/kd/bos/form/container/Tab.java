// Stand-in of the Kingdee platform (kd.bos): a tab panel; keeps the active tab.
package kd.bos.form.container;

public class Tab extends Container {

    private String activeTab;

    public void activeTab(String tabKey) {
        this.activeTab = tabKey;
    }

    @Override
    public String state() {
        return activeTab == null ? super.state() : "active tab " + activeTab;
    }
}
