// Stand-in of the Kingdee platform (kd.bos): a form plug-in as a form's callbacks reach it.
package kd.bos.form.plugin;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public interface IFormPlugin {

    void closedCallBack(ClosedCallBackEvent e);

    void confirmCallBack(MessageBoxClosedEvent e);
}
