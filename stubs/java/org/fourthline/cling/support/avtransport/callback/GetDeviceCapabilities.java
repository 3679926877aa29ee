/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): the AVTransport action
 * GetDeviceCapabilities (instance 0).
 */
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.model.DeviceCapabilities;

/** Asks an AVTransport what it can play; the answer goes to received. */
public abstract class GetDeviceCapabilities extends ActionCallback {

    public GetDeviceCapabilities(Service service) {
        super(AVTransportAction.invocation(service, "GetDeviceCapabilities"));
    }

    @Override
    public void success(ActionInvocation invocation) {
        // Only PlayMedia is read; cling's callback also fills RecMedia and RecQualityModes.
        received(invocation, new DeviceCapabilities(invocation.getOutput("PlayMedia")));
    }

    public abstract void received(ActionInvocation invocation, DeviceCapabilities deviceCapabilities);
}
