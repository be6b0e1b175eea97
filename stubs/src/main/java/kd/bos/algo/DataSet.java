// Stand-in for the host platform's query result set: the rows of a query, counted in memory.
package kd.bos.algo;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements AutoCloseable {
    private final List<DynamicObject> rows;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public int count(String field, boolean distinct) {
        return distinct ? (int) rows.stream().map(r -> r.get(field)).distinct().count() : rows.size();
    }

    @Override
    public void close() {
    }
}
