/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): the devices known to the UPnP service,
 * by UDN, and the listeners told when that changes.
 */
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.UDN;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Known remote devices and registry listeners. Thread-safe; listeners are called on the thread that
 * made the change (discovery threads for additions).
 */
public class Registry {
    private final CopyOnWriteArrayList<RegistryListener> listeners = new CopyOnWriteArrayList<RegistryListener>();
    private final Map<UDN, RemoteDevice> remoteDevices = new LinkedHashMap<UDN, RemoteDevice>();

    public void addListener(RegistryListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(RegistryListener listener) {
        listeners.remove(listener);
    }

    public Collection<RemoteDevice> getRemoteDevices() {
        synchronized (remoteDevices) {
            return new ArrayList<RemoteDevice>(remoteDevices.values());
        }
    }

    public RemoteDevice getRemoteDevice(UDN udn) {
        synchronized (remoteDevices) {
            return remoteDevices.get(udn);
        }
    }

    /** Adds a device not known yet (by UDN) and tells the listeners; a known device is ignored. */
    public void addDevice(RemoteDevice device) {
        synchronized (remoteDevices) {
            UDN udn = device.getIdentity().getUdn();
            if (remoteDevices.containsKey(udn)) {
                return;
            }
            remoteDevices.put(udn, device);
        }
        for (RegistryListener listener : listeners) {
            listener.remoteDeviceAdded(this, device);
        }
    }

    /** Forgets every remote device, telling the listeners of each. */
    public void removeAllRemoteDevices() {
        List<RemoteDevice> removed;
        synchronized (remoteDevices) {
            removed = new ArrayList<RemoteDevice>(remoteDevices.values());
            remoteDevices.clear();
        }
        for (RemoteDevice device : removed) {
            for (RegistryListener listener : listeners) {
                listener.remoteDeviceRemoved(this, device);
            }
        }
    }

    /** Ends the registry: listeners are told before and after the devices are dropped, then removed. */
    public void shutdown() {
        for (RegistryListener listener : listeners) {
            listener.beforeShutdown(this);
        }
        synchronized (remoteDevices) {
            remoteDevices.clear();
        }
        for (RegistryListener listener : listeners) {
            listener.afterShutdown();
        }
        listeners.clear();
    }
}
