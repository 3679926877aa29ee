/*
 * Stand-in for cling's DIDLObject: the common part of DIDL-Lite items and containers (id, parent,
 * title, creator, upnp:class, resources and extra properties), with the nested Class and the
 * upnp:albumArtURI property the app uses.
 */
package org.fourthline.cling.support.model;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of every DIDL-Lite object.
 */
public abstract class DIDLObject {

    private String id;
    private String parentID;
    private String title;
    private String creator;
    private boolean restricted = true;
    private DIDLObject.Class clazz;
    private final List<Res> resources = new ArrayList<Res>();
    private final List<Property> properties = new ArrayList<Property>();

    protected DIDLObject() {
    }

    protected DIDLObject(String id, String parentID, String title, String creator, DIDLObject.Class clazz,
                         Res... resources) {
        this.id = id;
        this.parentID = parentID;
        this.title = title;
        this.creator = creator;
        this.clazz = clazz;
        if (resources != null) {
            this.resources.addAll(Arrays.asList(resources));
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentID() {
        return parentID;
    }

    public void setParentID(String parentID) {
        this.parentID = parentID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCreator() {
        return creator;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    /** Only items are written as DIDL-Lite here, and they carry no write status, so it is not kept. */
    public void setWriteStatus(WriteStatus writeStatus) {
    }

    public DIDLObject.Class getClazz() {
        return clazz;
    }

    public void setClazz(DIDLObject.Class clazz) {
        this.clazz = clazz;
    }

    public List<Res> getResources() {
        return resources;
    }

    /** The first resource, or null if there is none. */
    public Res getFirstResource() {
        return resources.isEmpty() ? null : resources.get(0);
    }

    public List<Property> getProperties() {
        return properties;
    }

    public void addProperties(Property[] properties) {
        this.properties.addAll(Arrays.asList(properties));
    }

    /**
     * The upnp:class of an object, e.g. "object.item.videoItem".
     */
    public static class Class {

        /**
         * Cling's Class also has a friendly name and an includeDerived flag; only the value is
         * kept here.
         */
        private final String value;

        public Class(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * An extra DIDL-Lite element of an object: its qualified element name and its value.
     */
    public abstract static class Property {

        /**
         * Cling's Property is generic and can carry DIDL attributes; here the value is a plain
         * Object with no attributes.
         */
        private final Object value;
        private final String descriptorName;

        protected Property(Object value, String descriptorName) {
            this.value = value;
            this.descriptorName = descriptorName;
        }

        public Object getValue() {
            return value;
        }

        /** The element name, with its namespace prefix (e.g. "upnp:albumArtURI"). */
        public String getDescriptorName() {
            return descriptorName;
        }

        /**
         * Properties in the upnp: namespace.
         */
        public interface UPNP {

            /** upnp:albumArtURI: the URI of the object's thumbnail. */
            class ALBUM_ART_URI extends Property {

                public ALBUM_ART_URI(URI value) {
                    super(value, "upnp:albumArtURI");
                }
            }
        }
    }
}
