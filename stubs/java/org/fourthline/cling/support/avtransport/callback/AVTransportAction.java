/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): builds AVTransport invocations.
 */
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

final class AVTransportAction {
    private AVTransportAction() {
    }

    /** An invocation of the action on AVTransport instance 0 (the only one a renderer must have). */
    static ActionInvocation invocation(Service service, String action) {
        ActionInvocation invocation = new ActionInvocation(service, action);
        invocation.setInput("InstanceID", "0");
        return invocation;
    }
}
