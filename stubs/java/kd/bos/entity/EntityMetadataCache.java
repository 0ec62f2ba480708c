/*
 * Stand-in for the host platform (kd.bos): reads an entity's metadata from metadata/<entity>.json
 * on the class path.
 */
package kd.bos.entity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        return CACHE.computeIfAbsent(entityName, EntityMetadataCache::read);
    }

    private static MainEntityType read(String entityName) {
        InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entityName + ".json");
        if (in == null) {
            throw new KDBizException("unknown entity: " + entityName);
        }
        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        MainEntityType type = new MainEntityType(entityName, json.has("table") ? json.get("table").getAsString() : null);
        readFields(type, json.getAsJsonObject("fields"));
        if (json.has("entries")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("entries").entrySet()) {
                DynamicObjectType entryType = new DynamicObjectType(entry.getKey());
                entryType.getFields().put("seq", "integer");
                readFields(entryType, entry.getValue().getAsJsonObject());
                type.getEntries().put(entry.getKey(), entryType);
            }
        }
        if (json.has("operations")) {
            for (Map.Entry<String, JsonElement> op : json.getAsJsonObject("operations").entrySet()) {
                type.getOperations().put(op.getKey(), new Gson().fromJson(op.getValue(), MainEntityType.Operation.class));
            }
        }
        return type;
    }

    private static void readFields(DynamicObjectType type, JsonObject fields) {
        if (fields != null) {
            for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
                type.getFields().put(field.getKey(), field.getValue().getAsString());
            }
        }
    }
}
