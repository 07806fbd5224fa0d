/*
 * A LinkedHashMap that evicts its eldest entry whenever an insert pushes size past maxsize; a
 * requested limit below 10 is raised to 10. With accessOrder true, the eldest entry is the least
 * recently accessed one.
 */
package com.calrovio.hplus.data.blacklist;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalCache<K,V> extends LinkedHashMap<K,V>{
	
	private LinkedHashMap<K, V> map=null;
	
	private  int maxsize = 10;
	
	public LocalCache(int maxSize) {
		super();
		if (maxsize < maxSize) {
			maxsize =maxSize;
		}
	}

	public LocalCache(int maxSize,int initialCapacity, float loadFactor,
			boolean accessOrder) {
		super(initialCapacity, loadFactor, accessOrder);
		if (maxsize < maxSize) {
			maxsize =maxSize;
		}
	}

	public LocalCache(Map<? extends K, ? extends V> m) {
		super(m);
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > maxsize;
	}
	
	
	
}
