/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): an AVTransport's device capabilities.
 */
package org.fourthline.cling.support.model;

/** What a renderer can play, as GetDeviceCapabilities reports it. */
public class DeviceCapabilities {
    /**
     * Cling also keeps RecMedia and RecQualityModes.
     */
    private final String playMedia;

    public DeviceCapabilities(String playMedia) {
        this.playMedia = playMedia;
    }

    /** The PlayMedia list, comma-separated (e.g. "NETWORK,NONE"). */
    public String getPlayMediaString() {
        return playMedia;
    }
}
