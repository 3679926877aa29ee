/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): a service of a device, reached by SOAP
 * at its control URL.
 */
package org.fourthline.cling.model.meta;

import java.net.URL;

/** A device's service: type, id and control URL. */
public class Service {
    private final ServiceType serviceType;
    private final String serviceId;
    private final URL controlURL;

    public Service(ServiceType serviceType, String serviceId, URL controlURL) {
        this.serviceType = serviceType;
        this.serviceId = serviceId;
        this.controlURL = controlURL;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public String getServiceId() {
        return serviceId;
    }

    public URL getControlURL() {
        return controlURL;
    }

    @Override
    public String toString() {
        return "(Service) " + serviceType + ", control: " + controlURL;
    }
}
