/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): what a registry tells its listeners.
 */
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.RemoteDevice;

/** Told of devices added to and removed from a registry, and of its shutdown. */
public interface RegistryListener {

    /**
     * Cling's own RegistryListener also has discovery-started, discovery-failed, remote-updated
     * and local-device callbacks.
     */
    void remoteDeviceAdded(Registry registry, RemoteDevice device);

    void remoteDeviceRemoved(Registry registry, RemoteDevice device);

    void beforeShutdown(Registry registry);

    void afterShutdown();
}
