/*
 * Keeps a process-wide, in-memory cache of arbitrary values, with one map per CacheType and each
 * entry stamped with the time it was stored. get returns a stored value while it is younger than
 * the time-to-live; otherwise it calls the supplier and stores the result. put, invalidate and the
 * clear methods change entries directly. Entries are never evicted on their own: a stale entry
 * stays until get reads it, it is overwritten, or it is cleared.
 */
package com.dorrerio.spi.adapter;

import com.dorrerio.common.constant.CacheType;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CacheManagerService
{
    private static final Logger logger = LogManager.getLogger(CacheManagerService.class);

    /**
     * Pairs a value with the wall-clock millisecond it was created; freshness is judged at read
     * time against whatever TTL the caller passes.
     */
    private static class CacheEntry
    {
        private final Object data;
        private final long timestamp;

        CacheEntry(Object data)
        {
            this.data = data;
            this.timestamp = System.currentTimeMillis();
        }

        public Object getData()
        {
            return data;
        }

        public boolean isExpired(Duration ttl)
        {
            // The comparison is strictly greater, so with a 10-minute TTL an entry is still fresh
            // at exactly 600000 ms of age and expired at 600001.
            return System.currentTimeMillis() - timestamp > ttl.toMillis();
        }
    }

    private static final Duration DEFAULT_TTL = Duration.ofMinutes(10);

    private static final Map<CacheType, Map<String, CacheEntry>> cache = new ConcurrentHashMap<>();
    
    public static <T> T get(CacheType type, String keySuffix, Supplier<T> supplier)
    {
        return get(type, keySuffix, supplier, DEFAULT_TTL);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(CacheType type, String keySuffix, Supplier<T> supplier, Duration ttl)
    {
        long now = System.currentTimeMillis();
        // Creates the per-type map on first use, so the lookup and the put below never see a null
        // map.
        Map<String, CacheEntry> typeMap = cache.computeIfAbsent(type, k -> new ConcurrentHashMap<>());

        CacheEntry entry = typeMap.get(keySuffix);
        if (entry == null)
        {
            logger.info("Cache miss for key '{}' in category {}", keySuffix, type);
        }
        else if (!entry.isExpired(ttl))
        {
            logger.debug("Cache hit for key '{}' in category {}", keySuffix, type);
            return (T) entry.getData();
        }
        else
        {
            logger.info("Cache expired for key '{}' in category {}", keySuffix, type);
        }

        // Reached on a miss or an expired entry. Whatever the supplier returns, null included, is
        // stored and returned; an exception from the supplier propagates and leaves the old entry
        // untouched.
        T newData = supplier.get();
        typeMap.put(keySuffix, new CacheEntry(newData));
        logger.info("Cached new data for key '{}' in category {}", keySuffix, type);
        return newData;
    }

    public static void put(CacheType type, String key, Object data)
    {
        cache.computeIfAbsent(type, k -> new ConcurrentHashMap<>()).put(key, new CacheEntry(data));
        logger.info("Manually cached data for key '{}' in category {}", key, type);
    }

    public static void invalidate(CacheType type, String key)
    {
        Map<String, CacheEntry> typeMap = cache.get(type);
        if (typeMap != null)
        {
            typeMap.remove(key);
            logger.info("Invalidated cache for key '{}' in category {}", key, type);
        }
    }
    
    public static void clearType(CacheType type)
    {
        cache.remove(type);
        logger.info("Cleared all cache entries for category {}", type);
    }

    public static void clearAll()
    {
        cache.clear();
        logger.info("Cleared entire cache");
    }

    /**
     * Always judged against the 10-minute default, even for entries read through get with a custom
     * TTL; a missing type map or key counts as expired.
     */
    public static boolean isExpired(CacheType type, String key)
    {
        Map<String, CacheEntry> typeMap = cache.get(type);
        if (typeMap == null)
        {
            logger.debug("No cache map found for category {}, treating '{}' as expired", type, key);
            return true;
        }

        CacheEntry entry = typeMap.get(key);
        boolean expired = entry == null || entry.isExpired(DEFAULT_TTL);

        if (expired)
        {
            logger.debug("Entry for key '{}' in category {} is expired or missing", key, type);
        }

        return expired;
    }

    /**
     * Returns -1 when no entry exists; otherwise returns the store time in epoch milliseconds,
     * whether or not the entry has expired.
     */
    public static long getLastFetchedTime(CacheType type, String key)
    {
        Map<String, CacheEntry> typeMap = cache.get(type);
        CacheEntry entry = typeMap != null ? typeMap.get(key) : null;
        long timestamp = entry != null ? entry.timestamp : -1;
        logger.debug("Last fetched time for key '{}' in category {} is {}", key, type, timestamp);
        return timestamp;
    }
}
