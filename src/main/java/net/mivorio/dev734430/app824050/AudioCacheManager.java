package net.mivorio.dev734430.app824050;

public interface AudioCacheManager {
    CacheItem getCacheItem(String path);

    boolean containsItem(String path);

    boolean isItemCached(String path);

    String getItemPath(String path);

    String getItemKey(String path);

    void setItemOrder(String path, int order);

    void setItemStatus(String path, CacheItem.CacheState status);

    void setItemOrderAndStatus(String path, int order, CacheItem.CacheState status);

    void setItemFlag(String path, boolean flag);
}
