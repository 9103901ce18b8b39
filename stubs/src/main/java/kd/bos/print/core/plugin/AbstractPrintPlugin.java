// Stand-in of the Kingdee platform (kd.bos): base of a print plug-in; the host runner's "print" command calls loadCustomData.
package kd.bos.print.core.plugin;

import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

public abstract class AbstractPrintPlugin {

    public void loadCustomData(CustomDataLoadEvent evt) {
    }
}
