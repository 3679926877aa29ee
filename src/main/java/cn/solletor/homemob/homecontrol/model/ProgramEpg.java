/*
 * Plain holder for one guide entry, filled through setters; startTime can only be set here.
 */
package cn.solletor.homemob.homecontrol.model;

/**
 * One entry of a channel's programme guide: the show's name and its start and end times
 * (yyyyMMddHHmmss).
 */
public class ProgramEpg {

    private String currEpgName;
    /**
     * Fourteen-digit times in this format compare as text in time order, so plain string
     * comparison sorts the entries.
     */
    private String startTime;
    private String endTime;

    public String getCurrEpgName() {
        return currEpgName;
    }

    public void setCurrEpgName(String currEpgName) {
        this.currEpgName = currEpgName;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
