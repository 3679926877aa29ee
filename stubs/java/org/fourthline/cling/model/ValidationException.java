/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): a device model that is not valid.
 */
package org.fourthline.cling.model;

/** Declared by the LocalDevice constructor, which the app's callers catch. */
public class ValidationException extends Exception {
}
