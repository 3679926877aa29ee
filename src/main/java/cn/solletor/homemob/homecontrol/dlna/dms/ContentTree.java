/*
 * Keeps the media server's content in static state shared across the app: a map from id to node,
 * filled through addNode and read by the wireless screen and the HTTP server.
 */
package cn.solletor.homemob.homecontrol.dlna.dms;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.WriteStatus;
import org.fourthline.cling.support.model.container.Container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The media server's content: a root container (id "0") holding the phone's videos and images,
 * and every node by id.
 */
public class ContentTree {

    private static final String ROOT_ID = "0";

    /**
     * A ConcurrentHashMap, so null ids or nodes are rejected with an exception, and an id added
     * twice keeps the later node.
     */
    private static final Map<String, ContentNode> nodes = new ConcurrentHashMap<String, ContentNode>();
    private static final ContentNode rootNode;

    static {
        Container root = new Container(ROOT_ID, "-1", "Root", "GNaP MediaServer",
                new DIDLObject.Class("object.container"), 0);
        root.setRestricted(true);
        root.setWriteStatus(WriteStatus.NOT_WRITABLE);
        rootNode = new ContentNode(ROOT_ID, root);
        // Registered when the class loads, so getNode on the root id works before any addNode.
        nodes.put(ROOT_ID, rootNode);
    }

    public static ContentNode getRootNode() {
        return rootNode;
    }

    public static void addNode(String id, ContentNode node) {
        nodes.put(id, node);
    }

    /** The node with this id, or null. */
    public static ContentNode getNode(String id) {
        return nodes.get(id);
    }
}
