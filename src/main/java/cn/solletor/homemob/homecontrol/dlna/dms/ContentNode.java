/*
 * Holds one entry of ContentTree. A container node keeps only its Container; an item node keeps
 * its Item and file path. The other fields stay null.
 */
package cn.solletor.homemob.homecontrol.dlna.dms;

import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;

import java.io.File;

/**
 * A node of the media server's ContentTree: either a container, or an item with the file it serves.
 */
public class ContentNode {

    private final String id;
    private final Container container;
    private final Item item;
    private final String fullPath;

    public ContentNode(String id, Container container) {
        this.id = id;
        this.container = container;
        this.item = null;
        this.fullPath = null;
    }

    /**
     * @param fullPath the item's file; spaces may be written as "%20" (MainActivity does so for images)
     */
    public ContentNode(String id, Item item, String fullPath) {
        this.id = id;
        this.container = null;
        this.item = item;
        // Stored as given; the %20 form is decoded only in getFile.
        this.fullPath = fullPath;
    }

    public String getId() {
        return id;
    }

    /** The container, or null for an item node. */
    public Container getContainer() {
        return container;
    }

    /** The item, or null for a container node. */
    public Item getItem() {
        return item;
    }

    /** The file path as given. */
    public String getFullPath() {
        return fullPath;
    }

    /** The item's file on disk ("%20" read back as a space), or null for a container node. */
    public File getFile() {
        // Every %20 becomes a space, so /x/My%20Pics/a.jpg gives /x/My Pics/a.jpg; a name that
        // really holds %20 is read with a space too.
        return fullPath == null ? null : new File(fullPath.replace("%20", " "));
    }
}
