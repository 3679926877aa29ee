/*
 * Stand-in for cling's DIDL-Lite container: a DIDL object holding items, with a child count.
 */
package org.fourthline.cling.support.model.container;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.item.Item;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A DIDL-Lite container. Items may be added from one thread while another reads them.
 */
public class Container extends DIDLObject {

    private Integer childCount;
    /**
     * Only items are held; cling's Container also keeps child containers and create and search
     * classes.
     */
    private final List<Item> items = new CopyOnWriteArrayList<Item>();

    public Container() {
    }

    public Container(String id, String parentID, String title, String creator, DIDLObject.Class clazz,
                     Integer childCount) {
        super(id, parentID, title, creator, clazz);
        this.childCount = childCount;
    }

    public Integer getChildCount() {
        return childCount;
    }

    public void setChildCount(Integer childCount) {
        this.childCount = childCount;
    }

    public List<Item> getItems() {
        return items;
    }

    /** Adds an item; the child count is kept by the caller (setChildCount). */
    public Container addItem(Item item) {
        items.add(item);
        return this;
    }
}
