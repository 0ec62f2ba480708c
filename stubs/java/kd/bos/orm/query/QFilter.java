/*
 * Stand-in for the host platform (kd.bos): a query condition. and/or are applied left to right;
 * numbers compare by value whatever their class, dates by time; a missing value (an entry with no
 * row) matches no comparison.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nest = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nest.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nest.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The properties this filter reads, nested filters included. */
    public void collectProperties(Set<String> properties) {
        properties.add(property);
        for (Object[] n : nest) {
            ((QFilter) n[1]).collectProperties(properties);
        }
    }

    /** Whether a row, whose properties the resolver reads, meets this filter. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = compare(resolver.apply(property));
        for (Object[] n : nest) {
            boolean next = ((QFilter) n[1]).test(resolver);
            result = "and".equals(n[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean compare(Object actual) {
        if (actual == null) {
            return false;
        }
        switch (cp) {
            case "=":
                return equal(actual, value);
            case "!=":
            case "<>":
                return !equal(actual, value);
            case "in":
                return values().stream().anyMatch(v -> equal(actual, v));
            case "not in":
                return values().stream().noneMatch(v -> equal(actual, v));
            case ">":
                return order(actual, value) > 0;
            case ">=":
                return order(actual, value) >= 0;
            case "<":
                return order(actual, value) < 0;
            case "<=":
                return order(actual, value) <= 0;
            default:
                throw new IllegalArgumentException("unknown compare: " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof Number ? DynamicObjectType.decimal(v.toString()) : v;
    }

    private static boolean equal(Object actual, Object expected) {
        if (expected == null) {
            return false;
        }
        Object a = plain(actual);
        Object e = plain(expected);
        if (a instanceof BigDecimal && e instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) e) == 0;
        }
        if (a instanceof Date && e instanceof Date) {
            return ((Date) a).getTime() == ((Date) e).getTime();
        }
        return DynamicObjectType.text(a).equals(DynamicObjectType.text(e));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object actual, Object expected) {
        Object a = plain(actual);
        Object e = plain(expected);
        if (a instanceof Date || e instanceof Date) {
            return ((Date) a).compareTo(DynamicObjectType.date(e));
        }
        if (a instanceof BigDecimal || e instanceof BigDecimal) {
            return DynamicObjectType.decimal(a).compareTo(DynamicObjectType.decimal(e));
        }
        return ((Comparable) a).compareTo(e);
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("(" + property + " " + cp + " " + value);
        for (Object[] n : nest) {
            s.append(' ').append(n[0]).append(' ').append(n[1]);
        }
        return s.append(')').toString();
    }
}
