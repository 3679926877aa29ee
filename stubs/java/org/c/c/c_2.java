/*
 * Stand-in for the obfuscated MIME type class the app builds resources with
 * (new org.c.c.c_2(type, subType)): a plain org.seamless.util.MimeType under this name.
 */
package org.c.c;

import org.seamless.util.MimeType;

/**
 * MIME type under its obfuscated name.
 */
public class c_2 extends MimeType {

    public c_2(String type, String subType) {
        super(type, subType);
    }
}
