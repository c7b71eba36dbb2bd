/*
 * Holds one shared instance that exposes a fixed empty set and a raw, insertion-ordered
 * LinkedHashMap named cache.
 */
package app.fragments;

import java.util.LinkedHashMap;
import java.util.Set;

import app.collections.EmptyFragmentSet;

public final class SharedStateHolder {

    public static final SharedStateHolder instance = new SharedStateHolder();
    public final Set emptySet = EmptyFragmentSet.INSTANCE;
    public final LinkedHashMap cache = new LinkedHashMap();
}
