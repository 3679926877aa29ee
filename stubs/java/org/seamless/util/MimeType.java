/*
 * Stand-in for seamless-util's MimeType (used by the cling model): a MIME type made of a type
 * and a subtype, written as "type/subtype".
 */
package org.seamless.util;

/**
 * A MIME type such as "video/mp4".
 */
public class MimeType {

    private final String type;
    private final String subtype;

    public MimeType(String type, String subtype) {
        this.type = type;
        this.subtype = subtype;
    }

    @Override
    public String toString() {
        // The library's MimeType can also hold parameters.
        return type + "/" + subtype;
    }
}
