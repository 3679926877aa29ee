/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): a device type
 * ("urn:<namespace>:device:<type>:<version>").
 */
package org.fourthline.cling.model.meta;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A device type. */
public class DeviceType {
    private static final Pattern PATTERN = Pattern.compile("urn:([^:]+):device:([^:]+):([0-9]+)");

    private final String namespace;
    private final String type;
    private final int version;

    public DeviceType(String namespace, String type, int version) {
        this.namespace = namespace;
        this.type = type;
        this.version = version;
    }

    /** Parses "urn:<namespace>:device:<type>:<version>". */
    public static DeviceType valueOf(String s) {
        Matcher m = PATTERN.matcher(s.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("not a device type: " + s);
        }
        if (UDADeviceType.DEFAULT_NAMESPACE.equals(m.group(1))) {
            return new UDADeviceType(m.group(2), Integer.parseInt(m.group(3)));
        }
        return new DeviceType(m.group(1), m.group(2), Integer.parseInt(m.group(3)));
    }

    public String getNamespace() {
        return namespace;
    }

    public String getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    /** The type name, with the namespace added when it is not the UPnP forum's. */
    public String getDisplayString() {
        return UDADeviceType.DEFAULT_NAMESPACE.equals(namespace) ? type : type + " (" + namespace + ")";
    }

    @Override
    public String toString() {
        return "urn:" + namespace + ":device:" + type + ":" + version;
    }
}
