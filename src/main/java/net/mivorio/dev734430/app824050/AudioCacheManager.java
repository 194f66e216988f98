/*
 * Per-URI lookups and updates of cache entries, plus a reverse lookup from file path to URI;
 * AudioService casts the bound cache service to this type.
 */
package net.mivorio.dev734430.app824050;

public interface AudioCacheManager {
    CacheItem getCacheItem(String uri);

    boolean containsItem(String uri);

    boolean isItemCached(String uri);

    String getItemPath(String uri);

    String getItemKey(String path);

    void setItemOrder(String uri, int order);

    void setItemStatus(String uri, CacheItem.CacheState status);

    void setItemOrderAndStatus(String uri, int order, CacheItem.CacheState status);

    void setItemFlag(String uri, boolean flag);
}
