/*
 * Holds one process-wide CacheStore, built once at class load with a ConcurrentHashMap as its
 * entries.
 */
package ads.bridge;

import core.CacheStore;

import java.util.concurrent.ConcurrentHashMap;

public abstract class SharedCache {
  public static final CacheStore cache;

  static {
    CacheStore cacheStore = new CacheStore(9, false);
    cacheStore.entries = new ConcurrentHashMap();
    cache = cacheStore;
  }
}
