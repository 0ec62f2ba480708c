/*
 * Stand-in for the host platform's database (kd.bos): records by table, held in memory and read
 * from and written to a JSON store file (table -> array of records; references as ids, entries as
 * arrays, dates yyyy-MM-dd[ HH:mm:ss]). Ids are assigned on first save, entry rows too.
 */
package kd.bos.orm;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class DataStore {

    private static DataStore current = new DataStore();

    private Map<String, Map<Long, Map<String, Object>>> tables = new LinkedHashMap<>();
    private final Set<String> issuedNumbers = new HashSet<>();
    private long nextId = 1L;

    public static DataStore get() {
        return current;
    }

    /** Starts over with an empty store. */
    public static DataStore reset() {
        current = new DataStore();
        return current;
    }

    public Map<Long, Map<String, Object>> table(String table) {
        return tables.computeIfAbsent(table, t -> new LinkedHashMap<>());
    }

    /** Adds a record, as the store file holds it, to a table; an id is assigned when it has none. */
    @SuppressWarnings("unchecked")
    public void put(String table, Map<String, Object> record) {
        for (Object value : new ArrayList<>(record.values())) {
            if (value instanceof List) {
                ((List<Map<String, Object>>) value).forEach(this::claimId);
            }
        }
        table(table).put(claimId(record), record);
    }

    private long claimId(Map<String, Object> record) {
        long id = DynamicObjectType.refId(record.get("id"));
        if (id == 0L) {
            id = nextId;
            record.put("id", id);
        }
        nextId = Math.max(nextId, id + 1);
        return id;
    }

    public long newId() {
        return nextId++;
    }

    /** Claims a bill number for an entity: false when the store or an earlier claim holds it. */
    public boolean claimNumber(String entityName, String number) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        boolean stored = table(type.getTable()).values().stream().anyMatch(r -> number.equals(r.get("billno")));
        return !stored && issuedNumbers.add(entityName + "/" + number);
    }

    // ---- records as objects

    public DynamicObject newObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject loadSingle(String entityName, Object id) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        Map<String, Object> raw = table(type.getTable()).get(DynamicObjectType.refId(id));
        return raw == null ? null : toObject(type, raw);
    }

    public List<DynamicObject> load(String entityName, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<DynamicObject> result = new ArrayList<>();
        matching(type, filters).forEach(raw -> result.add(toObject(type, raw)));
        return result;
    }

    public List<DynamicObject> load(String entityName, Object[] ids) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject object = loadSingle(entityName, id);
            if (object != null) {
                result.add(object);
            }
        }
        return result;
    }

    /** A record as the store file or a form hands it, as an object of the entity. */
    public DynamicObject fromRecord(String entityName, Map<String, Object> raw) {
        return toObject(EntityMetadataCache.getDataEntityType(entityName), raw);
    }

    private DynamicObject toObject(DynamicObjectType type, Map<String, Object> raw) {
        DynamicObject object = new DynamicObject(type);
        for (String field : type.getFields().keySet()) {
            if (raw.containsKey(field)) {
                object.set(field, raw.get(field));
            }
        }
        for (Map.Entry<String, DynamicObjectType> entry : type.getEntries().entrySet()) {
            Object rows = raw.get(entry.getKey());
            if (rows instanceof List) {
                DynamicObjectCollection collection = object.getDynamicObjectCollection(entry.getKey());
                for (Object row : (List<?>) rows) {
                    DynamicObject rowObject = toObject(entry.getValue(), castMap(row));
                    collection.add(rowObject);
                }
            }
        }
        return object;
    }

    public void save(DynamicObject object) {
        MainEntityType type = (MainEntityType) object.getDataEntityType();
        Map<Long, Map<String, Object>> table = table(type.getTable());
        if ((Long) object.getPkValue() == 0L) {
            object.set("id", newId());
        }
        Long id = (Long) object.getPkValue();
        Map<String, Object> raw = table.containsKey(id) ? new LinkedHashMap<>(table.get(id)) : new LinkedHashMap<>();
        table.put(id, fromObject(type, object, raw));
    }

    private Map<String, Object> fromObject(DynamicObjectType type, DynamicObject object, Map<String, Object> raw) {
        for (Map.Entry<String, String> field : type.getFields().entrySet()) {
            if (object.isSet(field.getKey())) {
                Object value = object.getRaw(field.getKey());
                String fieldType = field.getValue();
                raw.put(field.getKey(), value == null ? null
                        : DynamicObjectType.isReference(fieldType) ? (Object) DynamicObjectType.refId(value) : DynamicObjectType.convert(fieldType, value));
            }
        }
        for (Map.Entry<String, DynamicObjectType> entry : type.getEntries().entrySet()) {
            if (object.isSet(entry.getKey())) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : object.getDynamicObjectCollection(entry.getKey())) {
                    if ((Long) row.getPkValue() == 0L) {
                        row.set("id", newId());
                    }
                    rows.add(fromObject(entry.getValue(), row, new LinkedHashMap<>()));
                }
                raw.put(entry.getKey(), rows);
            }
        }
        return raw;
    }

    public int delete(String entityName, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<Map<String, Object>> doomed = matching(type, filters);
        doomed.forEach(raw -> table(type.getTable()).remove(DynamicObjectType.refId(raw.get("id"))));
        return doomed.size();
    }

    // ---- queries

    /** Flat rows with the selected names as columns, one per row of each entry that is read. */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        Map<String, String[]> columns = new LinkedHashMap<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            String[] paths = parts[0].split("\\+");
            for (int i = 0; i < paths.length; i++) {
                paths[i] = paths[i].trim();
            }
            String name = parts.length > 1 ? parts[1].trim() : parts[0].trim();
            columns.put(name, paths);
            String columnType = paths.length > 1 ? "decimal" : typeOf(type, paths[0]);
            rowType.getFields().put(name, columnType == null ? "text" : columnType);
        }
        Set<String> read = new HashSet<>();
        columns.values().forEach(paths -> read.addAll(Arrays.asList(paths)));
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (Map<String, Map<String, Object>> flat : flatRows(type, filters, read)) {
            DynamicObject row = result.addNew();
            Function<String, Object> resolver = path -> resolveOrNull(type, flat, path);
            for (Map.Entry<String, String[]> column : columns.entrySet()) {
                String[] paths = column.getValue();
                Object value = resolver.apply(paths[0]);
                for (int i = 1; i < paths.length; i++) {
                    Object more = resolver.apply(paths[i]);
                    value = DynamicObjectType.decimal(value == null ? 0 : value).add(DynamicObjectType.decimal(more == null ? 0 : more));
                }
                row.set(column.getKey(), value);
            }
        }
        return result;
    }

    /** The records that meet the filters, each once. */
    private List<Map<String, Object>> matching(MainEntityType type, QFilter[] filters) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Map<String, Object>> flat : flatRows(type, filters, new HashSet<>())) {
            if (result.isEmpty() || result.get(result.size() - 1) != flat.get("")) {
                result.add(flat.get(""));
            }
        }
        return result;
    }

    /**
     * The combinations of a record (key "") with one row of each entry that the filters or the
     * read paths name, for the records that meet the filters.
     */
    private List<Map<String, Map<String, Object>>> flatRows(MainEntityType type, QFilter[] filters, Set<String> read) {
        Set<String> paths = new HashSet<>(read);
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    filter.collectProperties(paths);
                }
            }
        }
        List<String> entries = new ArrayList<>();
        for (String path : paths) {
            String head = path.split("\\.")[0];
            if (type.entry(head) != null && !entries.contains(head)) {
                entries.add(head);
            }
        }
        List<Map<String, Map<String, Object>>> result = new ArrayList<>();
        for (Map<String, Object> raw : new ArrayList<>(table(type.getTable()).values())) {
            List<Map<String, Map<String, Object>>> combos = new ArrayList<>();
            Map<String, Map<String, Object>> start = new HashMap<>();
            start.put("", raw);
            combos.add(start);
            for (String entry : entries) {
                List<Map<String, Map<String, Object>>> next = new ArrayList<>();
                List<?> rows = raw.get(entry) instanceof List ? (List<?>) raw.get(entry) : List.of();
                for (Map<String, Map<String, Object>> combo : combos) {
                    if (rows.isEmpty()) {
                        next.add(combo);
                    }
                    for (Object row : rows) {
                        Map<String, Map<String, Object>> more = new HashMap<>(combo);
                        more.put(entry, castMap(row));
                        next.add(more);
                    }
                }
                combos = next;
            }
            for (Map<String, Map<String, Object>> combo : combos) {
                if (meets(type, combo, filters)) {
                    result.add(combo);
                }
            }
        }
        return result;
    }

    private boolean meets(MainEntityType type, Map<String, Map<String, Object>> flat, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(path -> resolve(type, flat.get(""), flat, path))) {
                    return false;
                }
            }
        }
        return true;
    }

    private Object resolveOrNull(MainEntityType type, Map<String, Map<String, Object>> flat, String path) {
        try {
            return resolve(type, flat.get(""), flat, path);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** A path's value in a record: through entry rows and references; null for no entry row. */
    private Object resolve(DynamicObjectType type, Map<String, Object> raw, Map<String, Map<String, Object>> rows, String path) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        if (rows != null && type.entry(head) != null) {
            Map<String, Object> row = rows.get(head);
            return row == null || rest == null ? null : resolve(type.entry(head), row, null, rest);
        }
        String fieldType = type.fieldType(head);
        if (fieldType == null) {
            throw new IllegalArgumentException(type.getName() + " has no field " + path);
        }
        Object value = raw.get(head);
        if (!DynamicObjectType.isReference(fieldType)) {
            return DynamicObjectType.convert(fieldType, value);
        }
        long id = DynamicObjectType.refId(value);
        if (rest == null || "id".equals(rest)) {
            return id;
        }
        MainEntityType refType = EntityMetadataCache.getDataEntityType(fieldType);
        Map<String, Object> refRaw = table(refType.getTable()).get(id);
        return refRaw == null ? null : resolve(refType, refRaw, null, rest);
    }

    /** The type of a path's value: a reference reads as its id; null for an unknown path. */
    private String typeOf(DynamicObjectType type, String path) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        if (type.entry(head) != null) {
            return rest == null ? null : typeOf(type.entry(head), rest);
        }
        String fieldType = type.fieldType(head);
        if (!DynamicObjectType.isReference(fieldType)) {
            return rest == null ? fieldType : null;
        }
        return rest == null || "id".equals(rest) ? "long" : typeOf(EntityMetadataCache.getDataEntityType(fieldType), rest);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object row) {
        return (Map<String, Object>) row;
    }

    // ---- a transaction: the state before an operation, put back when it fails

    public Map<String, Map<Long, Map<String, Object>>> snapshot() {
        Map<String, Map<Long, Map<String, Object>>> copy = new LinkedHashMap<>();
        tables.forEach((name, table) -> {
            Map<Long, Map<String, Object>> tableCopy = new LinkedHashMap<>();
            table.forEach((id, raw) -> tableCopy.put(id, copyRecord(raw)));
            copy.put(name, tableCopy);
        });
        return copy;
    }

    public void restore(Map<String, Map<Long, Map<String, Object>>> snapshot) {
        tables = snapshot;
    }

    private static Map<String, Object> copyRecord(Map<String, Object> raw) {
        Map<String, Object> copy = new LinkedHashMap<>(raw);
        copy.replaceAll((k, v) -> {
            if (v instanceof List) {
                List<Map<String, Object>> rows = new ArrayList<>();
                ((List<?>) v).forEach(row -> rows.add(copyRecord(castMap(row))));
                return rows;
            }
            return v;
        });
        return copy;
    }

    // ---- the store file

    public static DataStore open(Path file) throws IOException {
        DataStore store = reset();
        if (Files.exists(file)) {
            JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> table : json.entrySet()) {
                for (JsonElement record : table.getValue().getAsJsonArray()) {
                    store.put(table.getKey(), castMap(fromJson(record)));
                }
            }
        }
        return store;
    }

    public void write(Path file) throws IOException {
        JsonObject json = new JsonObject();
        tables.forEach((name, table) -> {
            JsonArray records = new JsonArray();
            table.values().forEach(raw -> records.add(toJson(raw)));
            json.add(name, records);
        });
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(json), StandardCharsets.UTF_8);
    }

    /** A value of the store file as Java: objects as maps, arrays as lists of records. */
    public static Object fromJson(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            element.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), fromJson(e.getValue())));
            return map;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            element.getAsJsonArray().forEach(e -> list.add(fromJson(e)));
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            BigDecimal number = primitive.getAsBigDecimal();
            return number.scale() <= 0 && number.abs().compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) < 0 ? (Object) number.longValueExact() : number;
        }
        return primitive.getAsString();
    }

    private static JsonElement toJson(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof Map) {
            JsonObject object = new JsonObject();
            castMap(value).forEach((k, v) -> object.add(k, toJson(v)));
            return object;
        }
        if (value instanceof List) {
            JsonArray array = new JsonArray();
            ((List<?>) value).forEach(v -> array.add(toJson(v)));
            return array;
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        if (value instanceof Number) {
            return new JsonPrimitive(value instanceof BigDecimal ? new BigDecimal(((BigDecimal) value).stripTrailingZeros().toPlainString()) : (Number) value);
        }
        if (value instanceof Date) {
            return new JsonPrimitive(formatDate((Date) value));
        }
        return new JsonPrimitive(value.toString());
    }

    /** A date as the store file holds it: yyyy-MM-dd, with the time when it has one. */
    public static String formatDate(Date date) {
        String full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        return full.endsWith(" 00:00:00") ? full.substring(0, 10) : full;
    }
}
