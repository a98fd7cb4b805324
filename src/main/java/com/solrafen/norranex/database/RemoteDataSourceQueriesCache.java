/*
 * Caches remote select responses in an LRU cache keyed by query. A side set of cached keys lets
 * every entry of one data source be dropped together. The set and the cache are updated together
 * in put, remove and clear.
 */
package com.solrafen.norranex.database;

import androidx.collection.LruCache;

import com.solrafen.norranex.database.query.SelectDataQuery;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class RemoteDataSourceQueriesCache<T>
{
    /**
     * LruCache's default size counts entries, so this holds up to 1024 * 1024 of them.
     */
    private final LruCache<SelectDataQuery, T> responseCache = new LruCache<SelectDataQuery, T>(1024 * 1024)
    {
        @Override
        protected void entryRemoved(boolean evicted, SelectDataQuery key, T oldValue, T newValue)
        {
            super.entryRemoved(evicted, key, oldValue, newValue);
            // When an entry is pushed out to make room, its key is dropped from the set too.
            if (evicted && newValue == null)
            {
                cachedQueries.remove(key);
            }
        }
    };
    private Set<SelectDataQuery> cachedQueries = Collections.synchronizedSet(new HashSet<SelectDataQuery>());

    public void put(SelectDataQuery query, T item)
    {
        // The stored key is a new SelectDataQuery built from the caller's query, not the caller's
        // object.
        SelectDataQuery queryCopy = new SelectDataQuery(query);
        responseCache.put(queryCopy, item);
        cachedQueries.add(queryCopy);
    }

    public T get(SelectDataQuery query)
    {
        return responseCache.get(query);
    }

    public void remove(SelectDataQuery query)
    {
        responseCache.remove(query);
        cachedQueries.remove(query);
    }

    public void removeByDataSourceId(int dataSourceId)
    {
        // The iteration is inside a synchronized block on the set, so concurrent put or remove
        // calls wait for it.
        synchronized (cachedQueries)
        {
            Iterator<SelectDataQuery> iterator = cachedQueries.iterator();
            while (iterator.hasNext())
            {
                SelectDataQuery selectDataQuery = iterator.next();
                if (selectDataQuery.getDataSourceId() == dataSourceId)
                {
                    responseCache.remove(selectDataQuery);
                    // LruCache.remove reports evicted as false, so the callback leaves the set
                    // alone. Removing through the iterator drops the key without breaking the
                    // iteration.
                    iterator.remove();
                }
            }
        }
    }

    public void clear()
    {
        responseCache.evictAll();
        cachedQueries.clear();
    }
}
