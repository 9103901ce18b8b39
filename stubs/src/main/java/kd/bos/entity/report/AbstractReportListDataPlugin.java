// Stand-in of the Kingdee platform (kd.bos): base of a report's data plug-in; the host's "report" command calls query and prints the rows.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

    public abstract DataSet query(ReportQueryParam param, Object selectedObj) throws Throwable;
}
