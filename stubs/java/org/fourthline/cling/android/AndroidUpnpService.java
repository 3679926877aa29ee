/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): what the bound Android UPnP service
 * offers its clients.
 */
package org.fourthline.cling.android;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

/** The binder interface of AndroidUpnpServiceImpl. */
public interface AndroidUpnpService {

    Registry getRegistry();

    ControlPoint getControlPoint();
}
