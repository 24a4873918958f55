package com.lanbetro.wickr;

import java.util.ArrayList;

/**
 * Evicts in insertion order (oldest first). Lookups through contains do not change that order.
 */
public class WickrCache<E> 
{
	// The size of this cache.
	private int capacity = 0;
	
	// A WickrCache will take an implementation of WickrCacheInterface so that
	// objects can be notified when they have been evicted from a cache.
	private WickrCacheInterface<E> cacheInterface;
	
	// Use an ArrayList to quickly access and release elements
	private ArrayList<E> internalArrayList;
	
	/**
	 * The list is only preallocated to the capacity. Trimming happens on insert and in
	 * setCapacity.
	 */
	public WickrCache(WickrCacheInterface<E> cacheInterface, int capacity)
	{
		this.capacity	      = capacity;
		this.cacheInterface   = cacheInterface;
		
		internalArrayList = new ArrayList<E>(capacity);
	}
	
	/**
	 * Adds an element to the cache immediately. If the cache is at capacity, this will trigger
	 * an eviction call to cacheEvictedObject(WickrCache c, E obj).
	 * This call is not thread-safe.
	 * 
	 * @param obj	The object we want to add to the cache
	 */
	public void cacheElement(E obj)
	{
		internalArrayList.add(obj);	
		
		trimCache();
	}
	
	public void uncacheElement(E obj)
	{
		// Removes the first equal element without notifying the cacheInterface. A missing element
		// changes nothing.
		internalArrayList.remove(obj);
	}
	
	/**
	 * @param capacity Sets the capacity of this cache. This value cannot be less than 1.
	 * This method can be called at any point during a WickrCache's lifetime.
	 */
	public void setCapacity(int capacity)
	{
		// First set the ivar
		this.capacity = capacity;
		
		// Now re-set the capacity for the ArrayList
		internalArrayList.ensureCapacity(capacity);
		
		// Then check to make sure the array list is in bounds
		this.trimCache();
	}
	
	
	public boolean contains(E obj)
	{
		return internalArrayList.contains(obj);
	}
	
	private void trimCache()
	{

		while(internalArrayList.size() > capacity)
		{
			if(cacheInterface!= null)
			{
				// The listener is called before the removal, so the object is still in the cache
				// during the callback.
				cacheInterface.cacheEvictedObject(this, internalArrayList.get(0));
			}
			internalArrayList.remove(0);
		}
	}
}
