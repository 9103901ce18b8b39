// Stand-in of the Kingdee platform (kd.bos): where a shown form opens.
package kd.bos.form;

public enum ShowType {
    InContainer, MainNewTabPage, Modal
}
