/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): identity of a discovered device, with the
 * URL its description was read from.
 */
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.UDN;

import java.net.URL;

/** UDN plus descriptor URL; toString() holds both ("..., Descriptor: http://ip:port/..."). */
public class RemoteDeviceIdentity extends DeviceIdentity {
    private final URL descriptorURL;

    public RemoteDeviceIdentity(UDN udn, URL descriptorURL) {
        super(udn);
        this.descriptorURL = descriptorURL;
    }

    @Override
    public String toString() {
        return super.toString() + ", Descriptor: " + descriptorURL;
    }
}
