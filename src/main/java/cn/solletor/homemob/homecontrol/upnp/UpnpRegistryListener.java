/*
 * Adapts cling's registry callbacks to two abstract methods. Only remote-device additions and
 * removals are forwarded; every other registry event keeps DefaultRegistryListener's behaviour.
 */
package cn.solletor.homemob.homecontrol.upnp;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;

/**
 * Registry listener that reduces cling's remote-device events to deviceAdded/deviceRemoved.
 * Called on cling's threads.
 */
public abstract class UpnpRegistryListener extends DefaultRegistryListener {

    @Override
    public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
        // The registry argument is dropped, so subclasses see only the device.
        deviceAdded(device);
    }

    @Override
    public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
        deviceRemoved(device);
    }

    public abstract void deviceAdded(Device device);

    public abstract void deviceRemoved(Device device);
}
