/*
 * Stand-in for the host platform (kd.bos): JSON serialisation of beans.
 */
package kd.bos.dataentity.serialization;

import com.google.gson.Gson;

public class SerializationUtils {

    public static String toJsonString(Object object) {
        return new Gson().toJson(object);
    }
}
