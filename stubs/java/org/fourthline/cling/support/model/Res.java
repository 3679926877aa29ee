/*
 * Stand-in for cling's DIDL-Lite resource (<res>): the URI of a media file with its MIME type,
 * size, duration and resolution.
 */
package org.fourthline.cling.support.model;

import org.seamless.util.MimeType;

/**
 * One resource of a DIDL-Lite item.
 */
public class Res {

    private final MimeType mimeType;
    private final Long size;
    private final String value;
    private String duration;
    private String resolution;

    public Res(MimeType mimeType, Long size, String value) {
        this.mimeType = mimeType;
        this.size = size;
        this.value = value;
    }

    public MimeType getMimeType() {
        return mimeType;
    }

    /** The protocolInfo attribute for HTTP delivery: "http-get:*:type/subtype:*". */
    public String getProtocolInfo() {
        // Cling returns a ProtocolInfo object, which can be set on its own; here it is always this
        // text, derived from the MIME type.
        return "http-get:*:" + mimeType + ":*";
    }

    public Long getSize() {
        return size;
    }

    /** The resource URI. */
    public String getValue() {
        return value;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }
}
