/*
 * Holds two timing values that SocketClient reads when a connection starts. copy() gives an
 * independent holder, so later changes to one do not reach the other.
 */
package cn.solletor.homemob.homecontrol.socketclient.helper;

/**
 * Keep-alive settings of a SocketClient. No heartbeat payload exists, so the client sends no
 * heartbeats and the interval is only kept. The no-reply timeout drops a connection on which
 * nothing has been received for that many milliseconds; a negative value turns it off.
 */
public class HeartBeatHelper {
    private long heartBeatInterval = -1L;
    /**
     * -1 by default, which means no read timeout. SocketClient sets a timeout only for values
     * above 0, so 0 also turns it off, and 30000 drops a connection after 30 s of silence.
     */
    private long remoteNoReplyAliveTimeout = -1L;

    public HeartBeatHelper copy() {
        HeartBeatHelper helper = new HeartBeatHelper();
        helper.heartBeatInterval = heartBeatInterval;
        helper.remoteNoReplyAliveTimeout = remoteNoReplyAliveTimeout;
        return helper;
    }

    public void setHeartBeatInterval(long heartBeatInterval) {
        this.heartBeatInterval = heartBeatInterval;
    }

    public void setRemoteNoReplyAliveTimeout(long remoteNoReplyAliveTimeout) {
        this.remoteNoReplyAliveTimeout = remoteNoReplyAliveTimeout;
    }

    public long getRemoteNoReplyAliveTimeout() {
        return remoteNoReplyAliveTimeout;
    }
}
