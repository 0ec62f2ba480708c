/*
 * Stand-in for the treasury framework (kd.tmc.fbp): string helpers.
 */
package kd.tmc.fbp.common.util;

import java.util.List;

public class StringUtils {

    public static String listToString(List<String> list) {
        return String.join(",", list);
    }
}
