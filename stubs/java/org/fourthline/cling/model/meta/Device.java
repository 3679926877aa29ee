/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): a UPnP device (identity, type,
 * details, services).
 */
package org.fourthline.cling.model.meta;

/** A UPnP device; two devices are equal when their UDNs are. */
public abstract class Device {
    private final DeviceIdentity identity;
    private final DeviceType type;
    private final DeviceDetails details;
    private final Service[] services;

    protected Device(DeviceIdentity identity, DeviceType type, DeviceDetails details, Service[] services) {
        this.identity = identity;
        this.type = type;
        this.details = details;
        this.services = services;
    }

    public DeviceIdentity getIdentity() {
        return identity;
    }

    public DeviceType getType() {
        return type;
    }

    public DeviceDetails getDetails() {
        return details;
    }

    public Service[] getServices() {
        return services;
    }

    /** True when the device is described completely enough to be used. */
    public abstract boolean isFullyHydrated();

    /** Manufacturer and model name; the friendly name when the details carry neither. */
    public String getDisplayString() {
        StringBuilder sb = new StringBuilder();
        if (details != null) {
            if (details.getManufacturer() != null && details.getManufacturer().length() > 0) {
                sb.append(details.getManufacturer());
            }
            if (details.getModelName() != null && details.getModelName().length() > 0) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(details.getModelName());
            }
            if (sb.length() == 0 && details.getFriendlyName() != null) {
                sb.append(details.getFriendlyName());
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Device)) {
            return false;
        }
        Device that = (Device) o;
        return identity.getUdn().equals(that.identity.getUdn());
    }

    @Override
    public int hashCode() {
        return identity.getUdn().hashCode();
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") " + identity + ", type: " + type;
    }
}
