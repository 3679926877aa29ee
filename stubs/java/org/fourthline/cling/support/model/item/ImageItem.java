/*
 * Stand-in for cling's DIDL-Lite image item (upnp:class object.item.imageItem).
 */
package org.fourthline.cling.support.model.item;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;

/**
 * An image file.
 */
public class ImageItem extends Item {

    public ImageItem(String id, String parentID, String title, String creator, Res... resources) {
        super(id, parentID, title, creator, new DIDLObject.Class("object.item.imageItem"), resources);
    }
}
