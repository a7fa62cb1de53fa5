// Stand-in for the unserved MPAndroidChart library: a small pool of reusable objects. A new object
// is made from the template (instantiate) whenever the pool is empty.
package com.github.mikephil.charting.utils;

import java.util.ArrayList;

public class ObjectPool<T extends ObjectPool.Poolable> {

    public static abstract class Poolable {
        protected abstract Poolable instantiate();
    }

    private final int capacity;
    private final T template;
    private final ArrayList<T> free = new ArrayList<>();

    private ObjectPool(int capacity, T template) {
        this.capacity = capacity;
        this.template = template;
    }

    public static synchronized <T extends Poolable> ObjectPool<T> create(int capacity, T object) {
        return new ObjectPool<>(capacity, object);
    }

    @SuppressWarnings("unchecked")
    public synchronized T get() {
        if (free.isEmpty()) {
            return (T) template.instantiate();
        }
        return free.remove(free.size() - 1);
    }

    public synchronized void recycle(T object) {
        if (free.size() < capacity) {
            free.add(object);
        }
    }
}
