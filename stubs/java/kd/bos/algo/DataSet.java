/*
 * Stand-in for the host platform (kd.bos): the rows of a query, read once.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataSet implements Iterable<Row> {

    private final DynamicObjectCollection rows;

    public DataSet(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    /** The same rows, each set of column values once. */
    public DataSet distinct() {
        Map<List<Object>, DynamicObject> distinct = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            List<Object> key = new ArrayList<>();
            row.getDataEntityType().getFields().keySet().forEach(column -> key.add(row.get(column)));
            distinct.putIfAbsent(key, row);
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        result.addAll(distinct.values());
        return new DataSet(result);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(Row::new).iterator();
    }

    public void close() {
        rows.clear();
    }
}
