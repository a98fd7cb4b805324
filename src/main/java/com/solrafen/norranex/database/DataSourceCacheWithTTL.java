/*
 * Wraps RemoteDataSourceQueriesCache so that each stored select result carries the wall-clock time
 * it was put, and get treats entries older than the TTL as absent. Expiry is checked only on read.
 * A stale entry stays until it is read, removed by data source id, or cleared.
 */
package com.solrafen.norranex.database;

import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.SelectDataQuery;

import java.io.Serializable;

public class DataSourceCacheWithTTL implements DataSourceCache {

    private RemoteDataSourceQueriesCache<CacheRecord> cache = new RemoteDataSourceQueriesCache<>();

    private long ttlMilliseconds;

    public DataSourceCacheWithTTL(long ttlMilliseconds) {
        this.ttlMilliseconds = ttlMilliseconds;
    }

    @Override
    public void put(SelectDataQuery query, DataSourceSelectResult value) {
        cache.put(query, new CacheRecord(System.currentTimeMillis(), value));
    }

    @Override
    public void removeByDataSourceId(int id) {
        cache.removeByDataSourceId(id);
    }

    @Override
    public DataSourceSelectResult get(SelectDataQuery query) {
        CacheRecord cacheRecord = cache.get(query);

        if (cacheRecord != null) {
            // The comparison is strictly greater than. With a TTL of 60000 ms and a put at time
            // 1000, a get at 61000 still hits, while a get at 61001 evicts the entry and returns
            // null.
            if (System.currentTimeMillis() - cacheRecord.time > ttlMilliseconds) {
                cache.remove(query);
                return null;
            }
            return cacheRecord.result;
        }

        return null;
    }

    @Override
    public void clear() {
        cache.clear();
    }

    public static class CacheRecord implements Serializable {

        private static final long serialVersionUID = 6643661858021912529L;

        public long time;
        public DataSourceSelectResult result;

        public CacheRecord(long time, DataSourceSelectResult result) {
            this.time = time;
            this.result = result;
        }

    }

}
