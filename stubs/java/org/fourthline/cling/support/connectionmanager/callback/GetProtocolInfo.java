/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): the ConnectionManager action
 * GetProtocolInfo.
 */
package org.fourthline.cling.support.connectionmanager.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

/**
 * Asks a ConnectionManager which protocols it takes (sink) and offers (source); received gets both
 * lists as sent, comma-separated "protocol:network:contentFormat:additionalInfo" entries.
 */
public abstract class GetProtocolInfo extends ActionCallback {

    public GetProtocolInfo(Service service) {
        super(new ActionInvocation(service, "GetProtocolInfo"));
    }

    @Override
    public void success(ActionInvocation invocation) {
        // Cling hands received parsed ProtocolInfos objects; this stub passes the two raw strings.
        received(invocation, invocation.getOutput("Sink"), invocation.getOutput("Source"));
    }

    public abstract void received(ActionInvocation invocation, String sinkProtocolInfo, String sourceProtocolInfo);
}
