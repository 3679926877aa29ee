/*
 * Holds a remote IP and port, each fixed once by the constructor, and a connection timeout that
 * can still be changed after construction.
 */
package cn.solletor.homemob.homecontrol.socketclient.helper;

/**
 * Where a SocketClient connects: the remote IP and port, and how long a connection attempt may
 * take.
 */
public class SocketClientAddress {
    private final String remoteIP;
    private final int remotePort;
    /**
     * Defaults to 15000 ms, i.e. 15 seconds, until setConnectionTimeout is called. No range check
     * is made, so zero or negative values are stored unchanged.
     */
    private int connectionTimeout = 15000;

    public SocketClientAddress(String remoteIP, int remotePort) {
        this.remoteIP = remoteIP;
        this.remotePort = remotePort;
    }

    public String getRemoteIP() {
        return remoteIP;
    }

    public int getRemotePort() {
        return remotePort;
    }

    /**
     * Milliseconds a connection attempt may take before it fails.
     */
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }
}
