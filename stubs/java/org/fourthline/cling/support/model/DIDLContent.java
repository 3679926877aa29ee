/*
 * Stand-in for cling's DIDLContent: the items of one DIDL-Lite document.
 */
package org.fourthline.cling.support.model;

import org.fourthline.cling.support.model.item.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * A DIDL-Lite document's items, to be written by DIDLParser.
 */
public class DIDLContent {

    /**
     * Unlike cling's DIDLContent, no containers or desc metadata are held.
     */
    private final List<Item> items = new ArrayList<Item>();

    public DIDLContent addItem(Item item) {
        items.add(item);
        return this;
    }

    public List<Item> getItems() {
        return items;
    }
}
