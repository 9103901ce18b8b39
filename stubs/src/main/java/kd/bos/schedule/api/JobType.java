// Stand-in of the Kingdee platform (kd.bos): how a job is run.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
