/*
 * Stand-in for the host platform (kd.bos): the type of a DynamicObject, read from the entity
 * metadata JSON. A field's type is text, decimal, integer, long, boolean, date, or the name of
 * the entity it references; an entry is a named list of such fields.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectType {

    private static final String[] SCALARS = {"text", "decimal", "integer", "long", "boolean", "date"};

    private final String name;
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
        fields.put("id", "long");
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public Map<String, DynamicObjectType> getEntries() {
        return entries;
    }

    /** The type of a head field, or null when the type has no such field. */
    public String fieldType(String field) {
        return fields.get(field);
    }

    public DynamicObjectType entry(String entryName) {
        return entries.get(entryName);
    }

    public static boolean isReference(String type) {
        if (type == null) {
            return false;
        }
        for (String scalar : SCALARS) {
            if (scalar.equals(type)) {
                return false;
            }
        }
        return true;
    }

    /** The value of a field of this type: a field never set reads as its type's empty value. */
    public static Object convert(String type, Object value) {
        if (type == null || isReference(type)) {
            return value;
        }
        switch (type) {
            case "text":
                return value == null ? "" : text(value);
            case "decimal":
                return value == null || "".equals(value) ? BigDecimal.ZERO : decimal(value);
            case "integer":
                return value == null || "".equals(value) ? 0 : decimal(value).intValue();
            case "long":
                return refId(value);
            case "boolean":
                if (value instanceof Boolean) {
                    return value;
                }
                return value != null && ("1".equals(text(value)) || "true".equalsIgnoreCase(text(value)));
            default:
                return date(value);
        }
    }

    public static String text(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return String.valueOf(value);
    }

    public static BigDecimal decimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString().trim());
    }

    /** The id a reference holds, whether it holds an id or an object; 0 for none. */
    public static long refId(Object value) {
        if (value == null || "".equals(value)) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            return refId(((DynamicObject) value).getPkValue());
        }
        return decimal(value).longValue();
    }

    public static Date date(Object value) {
        if (value == null || "".equals(value)) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        String s = value.toString().trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }
}
