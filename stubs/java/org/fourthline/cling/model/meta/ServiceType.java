/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): a service type
 * ("urn:<namespace>:service:<type>:<version>").
 */
package org.fourthline.cling.model.meta;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A service type; toString() gives the URN. */
public class ServiceType {
    private static final Pattern PATTERN = Pattern.compile("urn:([^:]+):service:([^:]+):([0-9]+)");

    private final String namespace;
    private final String type;
    private final int version;

    public ServiceType(String namespace, String type, int version) {
        this.namespace = namespace;
        this.type = type;
        this.version = version;
    }

    /** Parses "urn:<namespace>:service:<type>:<version>". */
    public static ServiceType valueOf(String s) {
        Matcher m = PATTERN.matcher(s.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("not a service type: " + s);
        }
        return new ServiceType(m.group(1), m.group(2), Integer.parseInt(m.group(3)));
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

    @Override
    public String toString() {
        return "urn:" + namespace + ":service:" + type + ":" + version;
    }
}
