/*
 * Holds one setting, the segment length. copy() duplicates it, so a caller can change its own
 * instance without touching the one it was copied from.
 */
package cn.solletor.homemob.homecontrol.socketclient.helper;

/**
 * Packet settings of a SocketClient. Messages are unframed (no header or trailer): each write is
 * one message and each read burst one response. The segment length splits outgoing data into
 * writes of at most that many bytes; zero or negative sends each message in one write.
 */
public class SocketPacketHelper {
    /**
     * Starts at -1, so until setSegmentLength is called each message goes out whole in a single
     * write.
     */
    private int segmentLength = -1;

    public SocketPacketHelper copy() {
        SocketPacketHelper helper = new SocketPacketHelper();
        helper.segmentLength = segmentLength;
        return helper;
    }

    public void setSegmentLength(int segmentLength) {
        this.segmentLength = segmentLength;
    }

    public int getSegmentLength() {
        return segmentLength;
    }
}
