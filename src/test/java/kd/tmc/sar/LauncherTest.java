/*
 * Runs save from the launcher against a JSON store file and a JSON record file, and checks the
 * printed text, the exit code and what the file holds afterwards. With applyall false, a record
 * needs at least one account row: the good file has one and is stored, while the bad file has none
 * and is refused.
 */
package kd.tmc.sar;

import static kd.tmc.sar.Fixture.launch;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.orm.DataStore;

/**
 * An operation run from the launcher on a store file and a file of new records.
 */
class LauncherTest {

    @TempDir
    Path dir;

    @Test
    void saveFromAFileStoresTheRecordOrPrintsTheValidatorsMessage() throws IOException {
        Path store = dir.resolve("store.json");
        Files.writeString(store, "{\"bos_org\": [{\"id\": 3, \"name\": \"Branch Co\"}], \"bd_accountbanks\": [{\"id\": 5}]}");
        Path good = dir.resolve("good.json");
        Files.writeString(good, "{\"number\": \"R2\", \"name\": \"Branch\", \"org\": 3, \"insystem\": true, \"applyall\": false,"
                + " \"accountentity\": [{\"a_account\": 5, \"a_source\": \"online\"}]}");
        Path bad = dir.resolve("bad.json");
        Files.writeString(bad, "{\"number\": \"R3\", \"name\": \"Branch\", \"org\": 3, \"insystem\": true, \"applyall\": false}");

        String saved = launch(0, store.toString(), "mon_reportfundorg", "save", good.toString());
        assertTrue(saved.startsWith("success"), saved);
        // Reopening the file shows the save was written back; the new record reads back under id
        // 6.
        assertEquals("R2", DataStore.open(store).loadSingle("mon_reportfundorg", 6).getString("number"));

        String refused = launch(1, store.toString(), "mon_reportfundorg", "save", bad.toString());
        // Exit code 1 and an error naming id 0, because the record was never stored; the table
        // still holds only the first record.
        assertTrue(refused.contains("error: mon_reportfundorg 0 R3: 保存失败！未适用所有账户时，请填写取数银行账户信息分录。"), refused);
        assertEquals(1, DataStore.open(store).table("mon_reportfundorg").size());
    }
}
