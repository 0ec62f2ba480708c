/*
 * Stand-in for the host platform (kd.bos): a row of a DataSet.
 */
package kd.bos.algo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public String getString(String name) {
        return values.getString(name);
    }

    public Long getLong(String name) {
        return values.getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        return values.getBigDecimal(name);
    }
}
