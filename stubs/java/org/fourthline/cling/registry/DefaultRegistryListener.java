/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): the base class of the app's registry
 * listeners.
 */
package org.fourthline.cling.registry;

/**
 * A RegistryListener base. The library's empty default methods are left out: the app's only
 * concrete listener implements all four.
 */
public abstract class DefaultRegistryListener implements RegistryListener {
}
