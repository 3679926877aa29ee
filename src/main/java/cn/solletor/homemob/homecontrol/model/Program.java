/*
 * Mutable holder that callers fill through its setters and read through its getters. No method
 * checks or converts a value, so each field stays null (or false) until it is set.
 */
package cn.solletor.homemob.homecontrol.model;

/**
 * A TV channel as the channel lists show it: its name, number and voice keywords, the show now
 * on air, and for the time-shift player its id, row index and live / time-shift stream addresses.
 */
public class Program {

    private String programName;
    /**
     * Kept as a string, so leading zeros survive and any sorting by it is textual: "10" sorts
     * before "9".
     */
    private String channelNumber;
    private String summary;
    private String currEpgName;
    /**
     * channelId and programID are separate fields, and neither is derived from the other.
     */
    private String channelId;
    private String programID;
    private String programUrl;
    private String timeShiftUrl;
    /**
     * Starts false; only setSelected changes it.
     */
    private boolean selected;

    public String getProgramName() {
        return programName;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

    public String getChannelNumber() {
        return channelNumber;
    }

    public void setChannelNumber(String channelNumber) {
        this.channelNumber = channelNumber;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getCurrEpgName() {
        return currEpgName;
    }

    public void setCurrEpgName(String currEpgName) {
        this.currEpgName = currEpgName;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getProgramID() {
        return programID;
    }

    public void setProgramID(String programID) {
        this.programID = programID;
    }

    public String getProgramUrl() {
        return programUrl;
    }

    public void setProgramUrl(String programUrl) {
        this.programUrl = programUrl;
    }

    public String getTimeShiftUrl() {
        return timeShiftUrl;
    }

    public void setTimeShiftUrl(String timeShiftUrl) {
        this.timeShiftUrl = timeShiftUrl;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
