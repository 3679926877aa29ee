/*
 * Stand-in for cling's DIDL-Lite write status (upnp:writeStatus), with the value the app uses.
 */
package org.fourthline.cling.support.model;

/**
 * Whether a DIDL-Lite object may be changed by a control point.
 */
public enum WriteStatus {
    /**
     * Cling's WriteStatus has further values; only this one is defined here.
     */
    NOT_WRITABLE
}
