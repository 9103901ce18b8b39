// Stand-in of the Kingdee platform (kd.bos): what a report query is run with.
package kd.bos.entity.report;

public class ReportQueryParam {

    private final FilterInfo filter;

    public ReportQueryParam(FilterInfo filter) {
        this.filter = filter;
    }

    public FilterInfo getFilter() {
        return filter;
    }
}
