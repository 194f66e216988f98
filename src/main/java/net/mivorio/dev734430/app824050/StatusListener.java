/*
 * Callback receiving a file name and its new CacheItem cache state.
 */
package net.mivorio.dev734430.app824050;

public interface StatusListener {
    void onStatusChanged(String file, CacheItem.CacheState state);
}
