/*
 * Stand-in for cling's DIDLParser, writing side only: turns DIDLContent into DIDL-Lite XML text
 * (the CurrentURIMetaData of an AVTransport SetAVTransportURI).
 */
package org.fourthline.cling.support.contentdirectory;

import org.fourthline.cling.controlpoint.UpnpXml;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.item.Item;

/**
 * Writes DIDL-Lite documents.
 */
public class DIDLParser {

    /** The DIDL-Lite XML of the content's items. */
    public String generate(DIDLContent content) {
        // Cling's generate declares throws Exception; this one throws no checked exception.
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        xml.append("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"")
                .append(" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"")
                .append(" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"")
                .append(" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">\n");
        // Only items are written; cling also writes the content's containers and desc metadata.
        for (Item item : content.getItems()) {
            xml.append("  <item id=\"").append(UpnpXml.escape(item.getId()))
                    .append("\" parentID=\"").append(UpnpXml.escape(item.getParentID()))
                    .append("\" restricted=\"").append(item.isRestricted() ? "1" : "0").append("\">\n");
            element(xml, "dc:title", item.getTitle());
            element(xml, "dc:creator", item.getCreator());
            element(xml, "upnp:class", item.getClazz().getValue());
            for (DIDLObject.Property property : item.getProperties()) {
                element(xml, property.getDescriptorName(), property.getValue().toString());
            }
            element(xml, "dc:description", item.getDescription());
            for (Res res : item.getResources()) {
                xml.append("    <res protocolInfo=\"").append(UpnpXml.escape(res.getProtocolInfo())).append('"');
                attribute(xml, "size", res.getSize().toString());
                attribute(xml, "duration", res.getDuration());
                attribute(xml, "resolution", res.getResolution());
                xml.append('>').append(UpnpXml.escape(res.getValue())).append("</res>\n");
            }
            xml.append("  </item>\n");
        }
        xml.append("</DIDL-Lite>");
        return xml.toString();
    }

    private static void element(StringBuilder xml, String name, String value) {
        if (value != null) {
            xml.append("    <").append(name).append('>').append(UpnpXml.escape(value))
                    .append("</").append(name).append(">\n");
        }
    }

    private static void attribute(StringBuilder xml, String name, String value) {
        if (value != null) {
            xml.append(' ').append(name).append("=\"").append(UpnpXml.escape(value)).append('"');
        }
    }
}
