/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): a ConnectionManager connection as
 * GetCurrentConnectionInfo reports it.
 */
package org.fourthline.cling.support.model;

/** Connection id and status of a renderer connection. */
public class ConnectionInfo {

    /** The UPnP ConnectionStatus values. */
    public enum Status {
        OK, ContentFormatMismatch, InsufficientBandwidth, UnreliableChannel, Unknown
    }

    /**
     * Cling also keeps RcsID, AVTransportID, protocol info, peer and direction.
     */
    private final int connectionID;
    private final Status connectionStatus;

    public ConnectionInfo(int connectionID, Status connectionStatus) {
        this.connectionID = connectionID;
        this.connectionStatus = connectionStatus;
    }

    public int getConnectionID() {
        return connectionID;
    }

    public Status getConnectionStatus() {
        return connectionStatus;
    }
}
