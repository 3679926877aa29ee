/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): the AVTransport action Play
 * (instance 0, normal speed).
 */
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

/** Starts playing the renderer's current URI. */
public abstract class Play extends ActionCallback {

    public Play(Service service) {
        super(invocation(service));
    }

    private static ActionInvocation invocation(Service service) {
        ActionInvocation invocation = AVTransportAction.invocation(service, "Play");
        invocation.setInput("Speed", "1");
        return invocation;
    }
}
