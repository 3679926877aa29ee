/*
 * Stand-in for a library map class under the name the app's code uses (org.a.a.h.j): a plain
 * HashMap.
 */
package org.a.a.h;

import java.util.HashMap;

/**
 * A HashMap under this name.
 */
public class j<K, V> extends HashMap<K, V> {
}
