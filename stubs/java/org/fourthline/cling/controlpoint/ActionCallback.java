/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): runs one UPnP action as a SOAP request
 * (HTTP POST to the service's control URL) and reports the answer to success or failure.
 */
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * A UPnP action call. run() (usually through ControlPoint.execute, on a background thread) sends the
 * invocation's inputs, stores the answer's outputs in it, then calls success; any transport error,
 * HTTP error or UPnP error calls failure instead.
 */
public abstract class ActionCallback implements Runnable {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int TIMEOUT_MS = 10000;

    private final ActionInvocation actionInvocation;
    private ControlPoint controlPoint;

    protected ActionCallback(ActionInvocation actionInvocation) {
        this(actionInvocation, null);
    }

    protected ActionCallback(ActionInvocation actionInvocation, ControlPoint controlPoint) {
        this.actionInvocation = actionInvocation;
        this.controlPoint = controlPoint;
    }

    public ActionInvocation getActionInvocation() {
        return actionInvocation;
    }

    public ControlPoint getControlPoint() {
        return controlPoint;
    }

    public void setControlPoint(ControlPoint controlPoint) {
        this.controlPoint = controlPoint;
    }

    public abstract void success(ActionInvocation invocation);

    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);

    @Override
    public void run() {
        ActionInvocation invocation = actionInvocation;
        Service service = invocation.getService();
        String serviceType = service.getServiceType().toString();
        String action = invocation.getActionName();
        int status;
        String statusMessage;
        byte[] answer;
        try {
            StringBuilder body = new StringBuilder();
            body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                    .append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"")
                    .append(" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>")
                    .append("<u:").append(action).append(" xmlns:u=\"").append(serviceType).append("\">");
            for (Map.Entry<String, String> arg : invocation.getInputs().entrySet()) {
                body.append('<').append(arg.getKey()).append('>')
                        .append(UpnpXml.escape(arg.getValue()))
                        .append("</").append(arg.getKey()).append('>');
            }
            body.append("</u:").append(action).append("></s:Body></s:Envelope>");
            byte[] request = body.toString().getBytes(UTF8);

            HttpURLConnection connection = (HttpURLConnection) service.getControlURL().openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                connection.setRequestProperty("SOAPACTION", "\"" + serviceType + "#" + action + "\"");
                connection.setFixedLengthStreamingMode(request.length);
                OutputStream out = connection.getOutputStream();
                out.write(request);
                out.close();
                status = connection.getResponseCode();
                statusMessage = connection.getResponseMessage();
                answer = UpnpXml.readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            failure(invocation, null, "Connection error or no response received: " + e);
            return;
        }

        UpnpResponse response = new UpnpResponse(status, statusMessage);
        Document doc = null;
        try {
            if (answer.length > 0) {
                doc = UpnpXml.parse(answer);
            }
        } catch (Exception e) {
            doc = null;
        }
        if (status == HttpURLConnection.HTTP_OK && doc != null) {
            Element result = UpnpXml.find(doc, action + "Response");
            if (result != null) {
                for (Element out : UpnpXml.children(result, null)) {
                    invocation.setOutput(UpnpXml.name(out), out.getTextContent());
                }
                success(invocation);
                return;
            }
        }
        String message = "Error: " + response.getResponseDetails();
        Element error = doc == null ? null : UpnpXml.find(doc, "UPnPError");
        if (error != null) {
            message = "Error: " + UpnpXml.childText(error, "errorDescription")
                    + " (Code: " + UpnpXml.childText(error, "errorCode") + ")";
        }
        failure(invocation, response, message);
    }
}
