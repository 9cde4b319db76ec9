/*
 * Interning table: keys are weak, and each value is a weak reference to its own key, so a cached
 * entry never keeps that key alive.
 */
package com.beldetia.ijc.commons.schemamodel.api;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

final class RefCache<T> {

  public T getOrCache(T o) {
    Reference<T> ref = cache.get(o);
    T cached = ref == null ? null : ref.get();
    if (cached == null) {
      cache.put(o, new WeakReference<T>(o));
      cached = o;
    }
    return cached;
  }
  private final Map<T, Reference<T>> cache = new WeakHashMap<>();

  public RefCache() {
  }
}
