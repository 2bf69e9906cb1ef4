// Stand-in for the maker's HR concurrent set that also holds null.
package kd.hr.hbp.common.util.concurrent;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores null under a private sentinel key in a concurrent map, so null can be added, found and
 * iterated like any element.
 */
public class NullableConcurrentHashSet<E> extends AbstractSet<E> {
    private static final Object NULL = new Object();
    private final ConcurrentHashMap<Object, Boolean> map;

    public NullableConcurrentHashSet(int initialCapacity) {
        map = new ConcurrentHashMap<>(initialCapacity);
    }

    @Override
    public boolean add(E e) {
        return map.put(e == null ? NULL : e, Boolean.TRUE) == null;
    }

    @Override
    public boolean contains(Object o) {
        return map.containsKey(o == null ? NULL : o);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<E> iterator() {
        Iterator<Object> keys = map.keySet().iterator();
        return new Iterator<E>() {
            public boolean hasNext() {
                return keys.hasNext();
            }

            public E next() {
                Object k = keys.next();
                return k == NULL ? null : (E) k;
            }

            public void remove() {
                keys.remove();
            }
        };
    }

    @Override
    public int size() {
        return map.size();
    }
}
