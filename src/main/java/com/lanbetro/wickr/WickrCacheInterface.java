package com.lanbetro.wickr;

/**
 * Receives each evicted object while it is still in the cache, just before it is removed.
 */
public interface WickrCacheInterface<E> 
{
	/**
	 * When a WickrCache must evict an object from the cache due to capacity constraints, an object
	 * in the cache will be dropped. When this happens, the implementation is notified through this call.
	 * 
	 * @param c A reference to the WickrCache that dropped this Object
	 * @param obj A reference to the Object that was removed from the cache
	 */
	public void cacheEvictedObject(WickrCache<E> c, E obj);
}
