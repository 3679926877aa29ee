/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): the ConnectionManager action
 * GetCurrentConnectionInfo.
 */
package org.fourthline.cling.support.connectionmanager.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.model.ConnectionInfo;

/** Asks a ConnectionManager about one connection; the answer goes to received. */
public abstract class GetCurrentConnectionInfo extends ActionCallback {
    private final int connectionID;

    /** The callback runs through ControlPoint.execute like any other, so controlPoint is not kept. */
    public GetCurrentConnectionInfo(Service service, ControlPoint controlPoint, int connectionID) {
        super(invocation(service, connectionID));
        this.connectionID = connectionID;
    }

    private static ActionInvocation invocation(Service service, int connectionID) {
        ActionInvocation invocation = new ActionInvocation(service, "GetCurrentConnectionInfo");
        invocation.setInput("ConnectionID", String.valueOf(connectionID));
        return invocation;
    }

    @Override
    public void success(ActionInvocation invocation) {
        // Only the status is read; cling's callback also fills RcsID, AVTransportID, protocol
        // info, peer connection manager and ID, and direction.
        received(invocation, new ConnectionInfo(connectionID,
                ConnectionInfo.Status.valueOf(invocation.getOutput("Status"))));
    }

    public abstract void received(ActionInvocation invocation, ConnectionInfo connectionInfo);
}
