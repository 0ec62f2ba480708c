/*
 * Stand-in for the host platform (kd.bos): an entity's metadata, with the table it is stored in
 * and the operations registered on it.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final String table;
    private final Map<String, Operation> operations = new LinkedHashMap<>();

    public MainEntityType(String name, String table) {
        super(name);
        this.table = table == null ? name : table;
    }

    public String getTable() {
        return table;
    }

    public Map<String, Operation> getOperations() {
        return operations;
    }

    /** An operation: its type (save, enable, audit, donothing), service and validators. */
    public static class Operation {
        public String type;
        public String service;
        public List<String> validators;
    }
}
