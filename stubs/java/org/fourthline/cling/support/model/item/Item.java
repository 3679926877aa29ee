/*
 * Stand-in for cling's DIDL-Lite item: a DIDL object with resources and an optional dc:description.
 */
package org.fourthline.cling.support.model.item;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;

/**
 * A DIDL-Lite item (one media file).
 */
public class Item extends DIDLObject {

    private String description;

    protected Item(String id, String parentID, String title, String creator, DIDLObject.Class clazz,
                   Res... resources) {
        super(id, parentID, title, creator, clazz, resources);
    }

    /** dc:description, or null. */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
