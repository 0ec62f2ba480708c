/*
 * Builds test data in one shared in-memory store and runs operations the way the host runs them,
 * so a test can seed records, run an operation and read the results back. basics resets the store,
 * so it has to run before any put in a test. put goes through row, which turns Integer values into
 * Long. run hands stored ids and name, value variables to the operation service, while runNew
 * hands over an object built from a map.
 */
package kd.tmc.sar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.launcher.Launcher;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * Test data on a fresh store, and operations run as the host runs them.
 */
public final class Fixture {

    private Fixture() {
    }

    /** A fresh store with orgs 1-3, user 1, CNY 1 and USD 2 (7.1), account 5, period 7, a bank. */
    public static void basics() {
        // Reset first so records from an earlier test never leak into this one; every record below
        // is added to an empty store.
        DataStore.reset();
        put("bos_org", "id", 1, "number", "O1", "name", "Head Co");
        put("bos_org", "id", 2, "number", "O2", "name", "Sub Co");
        put("bos_org", "id", 3, "number", "O3", "name", "Branch Co");
        put("bos_user", "id", 1, "name", "Admin");
        put("bd_currency", "id", 1, "number", "CNY");
        put("bd_currency", "id", 2, "number", "USD");
        // The one exchange rate, 7.1 between currencies 1 and 2, lets tests check converted
        // amounts: 200000 in currency 2 becomes 1420000 in CNY.
        put("bd_exrate", "id", 4, "orgcur", 1, "cur", 2, "excval", "7.1", "effectdate", "2026-01-01");
        put("bd_accountbanks", "id", 5, "number", "6222001");
        put("bd_period", "id", 7, "number", "202601");
        put("bd_finorginfo", "id", 8, "name", "Bank of China");
    }

    public static Map<String, Object> row(Object... keyValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            // Integers become Long so stored ids match what getLong returns and the cast in put
            // holds; keys must be Strings, and an odd-length array fails on i + 1.
            row.put((String) keyValues[i], keyValues[i + 1] instanceof Integer ? Long.valueOf((Integer) keyValues[i + 1]) : keyValues[i + 1]);
        }
        return row;
    }

    @SafeVarargs
    public static List<Map<String, Object>> rows(Map<String, Object>... rows) {
        // Copied into an ArrayList, unlike the fixed-size Arrays.asList view, so entry lists can
        // grow.
        return new ArrayList<>(Arrays.asList(rows));
    }

    /** Stores a record in the table of that name; returns its id. */
    public static long put(String table, Object... keyValues) {
        Map<String, Object> record = row(keyValues);
        DataStore.get().put(table, record);
        // Every record needs an id given as an int or a long; without one, unboxing null throws.
        return (Long) record.get("id");
    }

    /** Runs an operation on stored records, with variables as name, value pairs. */
    public static OperationResult run(String entityName, String operationKey, Object[] ids, String... variables) {
        OperateOption option = OperateOption.create();
        // Variables must come in pairs; an odd count runs past the end of the array.
        for (int i = 0; i < variables.length; i += 2) {
            option.setVariableValue(variables[i], variables[i + 1]);
        }
        return TmcOperateServiceHelper.execOperate(operationKey, entityName, ids, option);
    }

    /** Runs an operation on a new record, as a form hands it to the operation. */
    public static OperationResult runNew(String entityName, String operationKey, Map<String, Object> record) {
        // Built from the map rather than loaded by id, so it reaches the operation as a form would
        // pass it.
        DynamicObject object = DataStore.get().fromRecord(entityName, record);
        return OperationServiceHelper.executeOperate(operationKey, entityName, new DynamicObject[]{object}, OperateOption.create());
    }

    public static DynamicObject load(String entityName, long id) {
        return DataStore.get().loadSingle(entityName, id);
    }

    public static List<DynamicObject> all(String entityName) {
        return DataStore.get().load(entityName, null);
    }

    public static int count(String entityName) {
        return DataStore.get().table(EntityMetadataCache.getDataEntityType(entityName).getTable()).size();
    }

    public static void assertAmount(String expected, BigDecimal actual) {
        // Compared with compareTo so scale does not matter: "7.1" equals 7.10.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> expected + " != " + actual);
    }

    /** Runs the launcher as a user does; returns what it prints. */
    public static String launch(int expectedCode, String... args) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The printed output is the failure message, so a wrong exit code shows what the launcher
        // said.
        assertEquals(expectedCode, Launcher.run(args, new PrintStream(out, true, StandardCharsets.UTF_8)), out::toString);
        return out.toString(StandardCharsets.UTF_8);
    }
}
