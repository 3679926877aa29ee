/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): a device model that is not valid.
 */
package org.fourthline.cling.model;

/** Thrown when a device is built from incomplete data. */
public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }
}
