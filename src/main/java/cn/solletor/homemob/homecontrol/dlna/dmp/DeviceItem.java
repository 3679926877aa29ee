package cn.solletor.homemob.homecontrol.dlna.dmp;

import org.fourthline.cling.model.meta.Device;

/**
 * A UPnP device with the labels it is shown under (friendly name, display string, type).
 */
public class DeviceItem {
    private final Device device;
    private final String[] labels;

    public DeviceItem(Device device, String... labels) {
        this.device = device;
        this.labels = labels;
    }

    public Device getDevice() {
        return device;
    }

    /** The first label (the friendly name), as lists show the item. */
    @Override
    public String toString() {
        return labels != null && labels.length > 0 ? labels[0] : String.valueOf(device);
    }
}
