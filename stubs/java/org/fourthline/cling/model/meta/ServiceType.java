/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): a service type
 * ("urn:<namespace>:service:<type>:<version>").
 */
package org.fourthline.cling.model.meta;

/** A service type; toString() gives the URN. */
public class ServiceType {
    private final String namespace;
    private final String type;
    private final int version;

    public ServiceType(String namespace, String type, int version) {
        this.namespace = namespace;
        this.type = type;
        this.version = version;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "urn:" + namespace + ":service:" + type + ":" + version;
    }
}
