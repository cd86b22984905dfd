/*
 * List that holds its elements through weak references, so an element can vanish once nothing else
 * refers to it. Index methods and size act on the raw reference slots, so cleared slots still
 * count and get can return null until removeCleared compacts them. Iteration walks a snapshot of
 * live elements, and every lookup compares by identity, not equals.
 */
package ru.ixrevia.ecgdongle.model;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WeakList<T> extends AbstractList<T> implements Iterable<T> {
    private final ArrayList refs = new ArrayList();

    /**
     * Copies the still-live referents in order, skipping cleared ones.
     */
    private List<T> snapshot() {
        ArrayList<T> copy = new ArrayList<>();
        for (int i = 0; i < this.refs.size(); i++) {
            T item = ((Reference<T>) this.refs.get(i)).get();
            if (item != null) {
                copy.add(item);
            }
        }
        return copy;
    }

    /**
     * The index advances only when a slot is kept, since removal shifts later slots left: for [a,
     * cleared, cleared, b] it removes at index 1 twice, then keeps b.
     */
    public void removeCleared() {
        int i = 0;
        while (true) {
            int i2 = i;
            if (i2 < this.refs.size()) {
                Reference r = (Reference) this.refs.get(i2);
                if (r == null || r.get() == null) {
                    this.refs.remove(i2);
                    i = i2;
                } else {
                    i = i2 + 1;
                }
            } else {
                return;
            }
        }
    }

    @Override // java.util.AbstractList, java.util.List
    public boolean add(T obj) {
        return this.refs.add(new WeakReference(obj));
    }

    @Override // java.util.AbstractList, java.util.AbstractCollection, java.util.Collection, java.util.List
    public boolean contains(Object obj) {
        for (int i = 0; i < this.refs.size(); i++) {
            if (((WeakReference) this.refs.get(i)).get() == obj) {
                return true;
            }
        }
        return false;
    }

    @Override // java.util.AbstractList, java.util.List
    public T get(int i) {
        return ((WeakReference<T>) this.refs.get(i)).get();
    }

    @Override // java.util.AbstractList, java.util.List
    public int indexOf(Object obj) {
        for (int i = 0; i < this.refs.size(); i++) {
            if (((WeakReference) this.refs.get(i)).get() == obj) {
                return i;
            }
        }
        return -1;
    }

    @Override // java.lang.Iterable
    public Iterator<T> iterator() {
        return snapshot().iterator();
    }

    @Override // java.util.AbstractList, java.util.List
    public T remove(int i) {
        Reference<T> r = (Reference<T>) this.refs.remove(i);
        if (r == null) {
            return null;
        }
        return r.get();
    }

    @Override // java.util.AbstractCollection, java.util.Collection, java.util.List
    public int size() {
        return this.refs.size();
    }

    @Override // java.util.AbstractList, java.util.AbstractCollection, java.util.Collection, java.util.List
    public boolean remove(Object obj) {
        for (int i = 0; i < this.refs.size(); i++) {
            if (((WeakReference) this.refs.get(i)).get() == obj) {
                this.refs.remove(i);
                return true;
            }
        }
        return false;
    }
}
