/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): the HTTP status of a UPnP answer.
 */
package org.fourthline.cling.model.message;

/** HTTP status code and message of a response. */
public class UpnpResponse {
    private final int statusCode;
    private final String statusMessage;

    public UpnpResponse(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public String getResponseDetails() {
        return statusCode + " " + statusMessage;
    }
}
