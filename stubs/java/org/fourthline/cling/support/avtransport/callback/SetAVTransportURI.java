/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): the AVTransport action
 * SetAVTransportURI (instance 0).
 */
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

/** Hands a renderer the URI to play and its DIDL-Lite metadata. */
public abstract class SetAVTransportURI extends ActionCallback {

    public SetAVTransportURI(Service service, String uri, String metadata) {
        super(invocation(service, uri, metadata));
    }

    private static ActionInvocation invocation(Service service, String uri, String metadata) {
        ActionInvocation invocation = AVTransportAction.invocation(service, "SetAVTransportURI");
        invocation.setInput("CurrentURI", uri);
        invocation.setInput("CurrentURIMetaData", metadata);
        return invocation;
    }
}
