/*
 * Stand-in for the host platform (kd.bos): a record of an entity type held in memory. A reference
 * holds an id or an object and reads as the referenced record of the store; a dotted path goes
 * through references; a field never set reads as its type's empty value.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return DynamicObjectType.refId(values.get("id"));
    }

    /** The value as set, without conversion: an id or an object for a reference. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    public boolean isSet(String name) {
        return values.containsKey(name);
    }

    public Object get(String name) {
        String fieldType = type.fieldType(name);
        if (fieldType != null) {
            Object value = values.get(name);
            return DynamicObjectType.isReference(fieldType) ? reference(fieldType, value) : DynamicObjectType.convert(fieldType, value);
        }
        if (type.entry(name) != null) {
            return getDynamicObjectCollection(name);
        }
        int dot = name.indexOf('.');
        String headType = dot > 0 ? type.fieldType(name.substring(0, dot)) : null;
        if (!DynamicObjectType.isReference(headType)) {
            throw new IllegalArgumentException(type.getName() + " has no field " + name);
        }
        Object value = values.get(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if ("id".equals(rest)) {
            return value == null ? null : DynamicObjectType.refId(value);
        }
        DynamicObject referenced = reference(headType, value);
        return referenced == null ? null : referenced.get(rest);
    }

    private static DynamicObject reference(String entityName, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        long id = DynamicObjectType.refId(value);
        return id == 0L ? null : DataStore.get().loadSingle(entityName, id);
    }

    public void set(String name, Object value) {
        if (type.entry(name) != null) {
            getDynamicObjectCollection(name).clear();
            if (value != null) {
                getDynamicObjectCollection(name).addAll((DynamicObjectCollection) value);
            }
            return;
        }
        if (type.fieldType(name) == null) {
            throw new IllegalArgumentException(type.getName() + " has no field " + name);
        }
        values.put(name, value);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        DynamicObjectType entryType = type.entry(name);
        if (entryType == null) {
            throw new IllegalArgumentException(type.getName() + " has no entry " + name);
        }
        return (DynamicObjectCollection) values.computeIfAbsent(name, n -> new DynamicObjectCollection(entryType));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : DynamicObjectType.text(value);
    }

    public long getLong(String name) {
        if (DynamicObjectType.isReference(type.fieldType(name))) {
            return DynamicObjectType.refId(values.get(name));
        }
        return DynamicObjectType.refId(get(name));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : DynamicObjectType.decimal(value);
    }

    public boolean getBoolean(String name) {
        return (Boolean) DynamicObjectType.convert("boolean", get(name));
    }

    public Date getDate(String name) {
        return DynamicObjectType.date(get(name));
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
