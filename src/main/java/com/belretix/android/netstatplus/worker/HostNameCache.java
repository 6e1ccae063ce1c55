/*
 * Guava cache from IP address bytes to a CacheEntry holding a host name, keeping up to about 2000
 * entries for 5 minutes after each write. Addresses that IpAddressUtils classifies as any-local or
 * loopback bypass the map and get fixed entries.
 */
package com.belretix.android.netstatplus.worker;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.belretix.android.netstatplus.net.IpAddressBytes;
import com.belretix.android.netstatplus.net.IpAddressUtils;
import com.belretix.android.netstatplus.util.CacheEntry;

import java.io.Closeable;
import java.util.concurrent.TimeUnit;

public final class HostNameCache implements Closeable {
  private static final int MAX_CACHE_ENTRY_SIZE = 2000;
  private static final long MAX_TTL_MILLIS = TimeUnit.MINUTES.toMillis(5);

  private final Cache<IpAddressBytes, CacheEntry<String>> addrBytesToHostNameMap;

  /**
   * Kept outside the map, so clear() and expiry never drop them.
   */
  private final CacheEntry<String> anyLocalAddressCacheEntry = new CacheEntry<String>("*");
  private final CacheEntry<String> loopbackAddressCacheEntry = new CacheEntry<String>("localhost");


  public HostNameCache() {
    CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
    builder.maximumSize(MAX_CACHE_ENTRY_SIZE);
    builder.expireAfterWrite(MAX_TTL_MILLIS, TimeUnit.MILLISECONDS);

    addrBytesToHostNameMap = builder.build();
  }


  @Override
  public void close() {
    clear();
  }


  public void clear() {
    addrBytesToHostNameMap.invalidateAll();
  }


  /**
   * A null result means not cached; the map is consulted only for addresses that are neither
   * any-local nor loopback.
   */
  public CacheEntry<String> get(IpAddressBytes addrBytes) {
    if (addrBytes == null) {
      return null;
    }
    if (IpAddressUtils.isAnyLocalAddress(addrBytes.get())) {
      return anyLocalAddressCacheEntry;
    }
    if (IpAddressUtils.isLoopbackAddress(addrBytes.get())) {
      return loopbackAddressCacheEntry;
    }
    return addrBytesToHostNameMap.getIfPresent(addrBytes);
  }


  /**
   * Any earlier entry for the address is replaced, and its 5-minute expiry restarts.
   */
  public void put(IpAddressBytes addrBytes, String hostName) {
    final CacheEntry<String> hostNameCacheEntry = new CacheEntry<String>(hostName);
    addrBytesToHostNameMap.put(addrBytes, hostNameCacheEntry);
  }
}
