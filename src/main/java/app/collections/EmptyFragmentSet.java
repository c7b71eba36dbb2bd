/*
 * Shared empty set: it iterates nothing and its size is zero. AbstractSet's add throws, so the set
 * cannot be changed.
 */
package app.collections;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;

/** The one empty, unmodifiable set. */
public final class EmptyFragmentSet extends AbstractSet {
    public static final EmptyFragmentSet INSTANCE = new EmptyFragmentSet();

    @Override
    public Iterator iterator() {
        return Collections.emptyIterator();
    }

    @Override
    public int size() {
        return 0;
    }
}
