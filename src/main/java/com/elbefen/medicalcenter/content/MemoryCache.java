package com.elbefen.medicalcenter.content;

import com.elbefen.mynciclib.lib.SmartMemoryCache;

/**
 * The in-memory bitmap cache under the name applicationListViewAdapter uses; the cache itself is
 * SmartMemoryCache.
 */
public class MemoryCache extends SmartMemoryCache {
}
