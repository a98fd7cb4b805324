/*
 * Declares operations on records of type T grouped by an integer source id: adding and updating
 * from string field maps with a user id, selecting, removing by string ids, clearing, and running
 * batched work.
 */
package com.solrafen.norranex.database.orm;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface DataSourceHelperImpl<T> {
    String add(int dataSourceId, int userId, Map<String, String> values) throws SQLException;

    <V> V callBatchTasks(BatchCallable<V> callable) throws Exception;

    void clear(int sourceId) throws SQLException;

    void clearAll() throws SQLException;

    void remove(int sourceId, List<String> ids) throws SQLException;

    List<T> select(int sourceId) throws SQLException;

    T update(int dataSourceId, int userId, String id, Map<String, String> values) throws SQLException;

    void updateOrCreate(int dataSourceId, int userId, String id, Map<String, String> values) throws SQLException;
}
