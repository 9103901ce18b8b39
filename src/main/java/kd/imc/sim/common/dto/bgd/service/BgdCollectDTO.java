/*
 * Carries the filter for one customs-declaration collection: a declaration date range, the
 * organisation, a source, a completion status code and an entry id. Values are stored as given;
 * nothing checks that start precedes end or that any field is set.
 */
package kd.imc.sim.common.dto.bgd.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 报关单采集条件：组织、申报日期起止、结关状态、报关单号、来源
 */
public class BgdCollectDTO {

    private Date start;
    private Date end;
    /**
     * The organisation is the platform's DynamicObject, so callers read its properties by key
     * rather than through typed getters.
     */
    private DynamicObject org;
    private String bgdSource;
    private String completeStatusCode;
    /**
     * Kept in lower case, so its accessors are getEntryid and setEntryid.
     */
    private String entryid;

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public DynamicObject getOrg() {
        return org;
    }

    public void setOrg(DynamicObject org) {
        this.org = org;
    }

    public String getBgdSource() {
        return bgdSource;
    }

    public void setBgdSource(String bgdSource) {
        this.bgdSource = bgdSource;
    }

    public String getCompleteStatusCode() {
        return completeStatusCode;
    }

    public void setCompleteStatusCode(String completeStatusCode) {
        this.completeStatusCode = completeStatusCode;
    }

    public String getEntryid() {
        return entryid;
    }

    public void setEntryid(String entryid) {
        this.entryid = entryid;
    }
}
