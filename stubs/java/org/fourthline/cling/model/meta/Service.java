/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): a service of a device, reached by SOAP
 * at its control URL.
 */
package org.fourthline.cling.model.meta;

import java.net.URL;

/** A device's service: type and control URL. */
public class Service {
    private final ServiceType serviceType;
    private final URL controlURL;

    public Service(ServiceType serviceType, URL controlURL) {
        this.serviceType = serviceType;
        this.controlURL = controlURL;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public URL getControlURL() {
        return controlURL;
    }
}
