/*
 * Stand-in for cling's DIDL-Lite video item (upnp:class object.item.videoItem).
 */
package org.fourthline.cling.support.model.item;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;

/**
 * A video file.
 */
public class VideoItem extends Item {

    public VideoItem(String id, String parentID, String title, String creator, Res... resources) {
        super(id, parentID, title, creator, new DIDLObject.Class("object.item.videoItem"), resources);
    }
}
