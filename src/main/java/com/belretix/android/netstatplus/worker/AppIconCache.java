/*
 * Guava cache from package name to a CacheEntry holding that app's icon. Entries are evicted as
 * the count nears 500, and each one expires 30 minutes after it was written.
 */
package com.belretix.android.netstatplus.worker;

import android.graphics.drawable.Drawable;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.belretix.android.netstatplus.util.CacheEntry;

import java.io.Closeable;
import java.util.concurrent.TimeUnit;

public final class AppIconCache implements Closeable {
  private static final int MAX_CACHE_ENTRY_SIZE = 500;
  private static final long MAX_TTL_MILLIS = TimeUnit.MINUTES.toMillis(30);

  private final Cache<String, CacheEntry<Drawable>> packageNameToItemMap;


  public AppIconCache() {
    CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
    builder.maximumSize(MAX_CACHE_ENTRY_SIZE);
    builder.expireAfterWrite(MAX_TTL_MILLIS, TimeUnit.MILLISECONDS);

    packageNameToItemMap = builder.build();
  }


  @Override
  public void close() {
    this.clear();
  }


  public void clear() {
    packageNameToItemMap.invalidateAll();
  }


  /**
   * Null means never cached or already expired; a returned entry may hold a null icon, which the
   * worker stores when the package is not found.
   */
  public CacheEntry<Drawable> get(String packageName) {
    return packageName == null ? null : packageNameToItemMap.getIfPresent(packageName);
  }


  /**
   * Wraps even a null icon in a valid entry, so misses are cached too.
   */
  public void put(String packageName, Drawable icon) {
    final CacheEntry<Drawable> iconCacheEntry = new CacheEntry<Drawable>();
    iconCacheEntry.set(icon);
    packageNameToItemMap.put(packageName, iconCacheEntry);
  }
}
