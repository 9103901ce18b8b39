// Stand-in of the Kingdee platform (kd.bos): base of a report form's plug-ins; verifyQuery may refuse a query before the data plug-in runs.
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }
}
