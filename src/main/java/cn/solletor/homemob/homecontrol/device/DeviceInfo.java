/*
 * Wraps a Cling UPnP Device so that equality and hashing follow the wrapped device, and builds two
 * texts from it: a short name for display and a multi-line details string, each changing form
 * until the device is fully hydrated.
 */
package cn.solletor.homemob.homecontrol.device;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;

/**
 * 设备信息类
 */
public class DeviceInfo {
    private Device device;

    /**
     * The device must not be null, as equals, hashCode, toString and getDeviceInfo all dereference
     * it.
     */
    public DeviceInfo(Device device) {
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;
        DeviceInfo that = (DeviceInfo)o;
        return device.equals(that.device);
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }

    @Override
    public String toString() {
        // Prefers the friendly name from the details, falling back to the display string when the
        // details or the friendly name are null.
        String name = device.getDetails() != null && device.getDetails().getFriendlyName() != null ?
                device.getDetails().getFriendlyName() : device.getDisplayString();
        // 尚未加载完全部详情的设备在名称后加 " *"
        return device.isFullyHydrated() ? name : name + " *";
    }

    public String getDeviceInfo() {
        StringBuilder text = new StringBuilder();
        // A hydrated device gives its display string, a blank line, then one service type per
        // line; otherwise a waiting message is returned.
        if (device.isFullyHydrated()) {
            text.append(device.getDisplayString());
            text.append("\n\n");
            for (Service service : device.getServices()) {
                text.append(service.getServiceType()).append("\n");
            }
        } else {
            text.append("正在查找设备详情,请稍后");
        }
        return text.toString();
    }
}
