/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): runs one UPnP action as a SOAP request
 * (HTTP POST to the service's control URL) and reports the answer to success or failure.
 */
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.w3c.dom.Element;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * A UPnP action call. run() (through ControlPoint.execute, on a background thread) sends the
 * invocation's inputs, stores the answer's outputs in it, then calls success; a transport error or
 * an HTTP error calls failure instead.
 */
public abstract class ActionCallback implements Runnable {
    private final ActionInvocation actionInvocation;

    protected ActionCallback(ActionInvocation actionInvocation) {
        this.actionInvocation = actionInvocation;
    }

    public abstract void success(ActionInvocation invocation);

    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);

    @Override
    public void run() {
        Service service = actionInvocation.getService();
        String serviceType = service.getServiceType().toString();
        String action = actionInvocation.getActionName();
        try {
            StringBuilder body = new StringBuilder();
            body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                    .append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"")
                    .append(" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>")
                    .append("<u:").append(action).append(" xmlns:u=\"").append(serviceType).append("\">");
            for (Map.Entry<String, String> arg : actionInvocation.getInputs().entrySet()) {
                body.append('<').append(arg.getKey()).append('>')
                        .append(UpnpXml.escape(arg.getValue()))
                        .append("</").append(arg.getKey()).append('>');
            }
            body.append("</u:").append(action).append("></s:Body></s:Envelope>");

            HttpURLConnection connection = (HttpURLConnection) service.getControlURL().openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            connection.setRequestProperty("SOAPACTION", "\"" + serviceType + "#" + action + "\"");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes(Charset.forName("UTF-8")));
            out.close();
            // Any status other than 200 ends in failure with only the HTTP status line in this
            // stub, and a SOAP fault body is not read. In cling, a UPnP error reply (HTTP 500) has
            // its fault code and description decoded into the failure message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                UpnpResponse response = new UpnpResponse(connection.getResponseCode(), connection.getResponseMessage());
                failure(actionInvocation, response, "Error: " + response.getResponseDetails());
                return;
            }
            Element envelope = UpnpXml.parse(UpnpXml.readAll(connection.getInputStream())).getDocumentElement();
            Element result = UpnpXml.child(UpnpXml.child(envelope, "Body"), action + "Response");
            for (Element output : UpnpXml.children(result, null)) {
                actionInvocation.setOutput(UpnpXml.name(output), output.getTextContent());
            }
        } catch (Exception e) {
            failure(actionInvocation, null, "Connection error or no response received: " + e);
            return;
        }
        success(actionInvocation);
    }
}
