/*
 * Mutable holder of the box's state, changed field by field through setters. No method checks one
 * field against another, so callers must keep the flags and the address consistent.
 */
package cn.solletor.homemob.homecontrol.model;

/**
 * The phone's set-top box: its address (empty until bound), IC card, user-centre token and
 * connection/binding flags.
 */
public class StbInfo {
    /**
     * Starts as "" rather than null, so getSTBIp can be called before binding. An empty IP given
     * to SocketClient ends in onDisconnected.
     */
    private String STBIp = "";
    private int STBPort;
    private String STBToken;
    private String stbICCard;
    /**
     * The three flags all start false.
     */
    private boolean stbOnline;
    private boolean stbBinded;
    private boolean bindFlag;

    public String getSTBIp() {
        return STBIp;
    }

    public void setSTBIp(String STBIp) {
        this.STBIp = STBIp;
    }

    public void setSTBPort(int STBPort) {
        this.STBPort = STBPort;
    }

    public String getSTBToken() {
        return STBToken;
    }

    public void setSTBToken(String STBToken) {
        this.STBToken = STBToken;
    }

    public String getStbICCard() {
        return stbICCard;
    }

    public void setStbICCard(String stbICCard) {
        this.stbICCard = stbICCard;
    }

    public boolean getStbOnline() {
        return stbOnline;
    }

    public void setStbOnline(boolean stbOnline) {
        this.stbOnline = stbOnline;
    }

    public boolean getStbBinded() {
        return stbBinded;
    }

    public void setStbBinded(boolean stbBinded) {
        this.stbBinded = stbBinded;
    }

    public boolean getBindFlag() {
        return bindFlag;
    }

    public void setBindFlag(boolean bindFlag) {
        this.bindFlag = bindFlag;
    }
}
