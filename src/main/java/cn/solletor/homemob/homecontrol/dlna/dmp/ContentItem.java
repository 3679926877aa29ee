/*
 * An immutable pair that ContentActivity's lists hold, so a tap can push the item and the
 * thumbnail loader can read its file.
 */
package cn.solletor.homemob.homecontrol.dlna.dmp;

import org.fourthline.cling.support.model.item.Item;

import java.io.File;

/**
 * One media file offered for the wireless screen: its DIDL-Lite item and its file on the phone.
 */
public class ContentItem {

    private final Item item;
    private final File file;

    public ContentItem(Item item, File file) {
        this.item = item;
        this.file = file;
    }

    public Item getItem() {
        return item;
    }

    public File getFile() {
        return file;
    }
}
