/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): the AVTransport action Seek
 * (instance 0, unit REL_TIME).
 */
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

/** Moves the renderer to a time in the current track ("HH:MM:SS"). */
public abstract class Seek extends ActionCallback {

    public Seek(Service service, String relativeTimeTarget) {
        super(invocation(service, relativeTimeTarget));
    }

    private static ActionInvocation invocation(Service service, String target) {
        ActionInvocation invocation = AVTransportAction.invocation(service, "Seek");
        invocation.setInput("Unit", "REL_TIME");
        invocation.setInput("Target", target);
        return invocation;
    }
}
