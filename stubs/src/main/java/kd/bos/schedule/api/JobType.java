// Stand-in for the host platform's job kinds.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
