/*
 * Wraps a cling Device; the varargs labels passed to the constructor are dropped and only the
 * device is kept.
 */
package cn.solletor.homemob.homecontrol.dlna.dmp;

import org.fourthline.cling.model.meta.Device;

/**
 * A UPnP device as the screens keep it. The labels (friendly name, display string, type) are
 * shown nowhere.
 */
public class DeviceItem {
    private final Device device;

    public DeviceItem(Device device, String... labels) {
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }
}
