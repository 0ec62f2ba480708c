/*
 * Stand-in for the host platform (kd.bos): localised texts. It gives the text it is handed.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
