/*
 * Checks how DirManager builds the work dir from the bin dir's setting.properties. Each test that
 * calls TestBin.prepare starts from an empty work dir that is set as work_dir and already checked.
 */
package com.test.rebuilttool;

import com.test.rebuilttool.manager.DirManager;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DirManagerTest {
    private final DirManager dirManager = DirManager.getInstance();

    @Test
    public void checkWorkDirMakesSubDirsAndCopiesResources() throws Exception {
        TestBin.prepare();
        // The directory getters end in the separator.
        assertEquals(TestBin.WORK.getPath() + File.separator, dirManager.getWorkDir());
        assertEquals(new File(TestBin.WORK, "build").getPath() + File.separator, dirManager.getBuildDir());
        assertTrue(new File(TestBin.WORK, "temp_files").isDirectory());
        assertTrue(new File(TestBin.WORK, "debug.keystore").isFile());
        // Resources are copied from the bin dir, nested folders included.
        assertTrue(new File(TestBin.WORK, "debugsmalis-v3.6/a.smali").isFile());
    }

    @Test
    public void checkWorkDirFailsAndTellsListenerOfMissingResource() throws Exception {
        TestBin.prepare();
        List<String> log = new ArrayList<>();
        File json = new File(TestBin.BIN, TestBin.KEYWORD_JSON);
        dirManager.setLoggerListener(log::add);
        try {
            // Removing one resource from the bin dir makes checkWorkDir return false and log a
            // line naming that file.
            assertTrue(json.delete());
            assertFalse(dirManager.checkWorkDir());
            assertTrue(log.toString(), log.stream().anyMatch(line -> line.contains("找不到 " + TestBin.KEYWORD_JSON)));
        } finally {
            // Restores the listener and the deleted file, so the bin dir is complete for the tests
            // that follow.
            dirManager.setLoggerListener(null);
            TestBin.write(json, "{}");
        }
    }

    @Test
    public void checkWorkDirFallsBackToDefaultWithoutSetting() throws Exception {
        TestBin.prepare();
        // An empty setting file has no work_dir, so the work dir falls back to WROKDIR_NAME inside
        // the bin dir.
        TestBin.write(new File(TestBin.BIN, "setting.properties"), "");
        dirManager.checkWorkDir();
        assertEquals(new File(TestBin.BIN, DirManager.WROKDIR_NAME).getPath() + File.separator, dirManager.getWorkDir());
        assertTrue(new File(TestBin.BIN, DirManager.WROKDIR_NAME + "/build").isDirectory());
    }

    @Test
    public void initChoosedWorkDirMakesWorkDirInChosenFolder() {
        File chosen = new File(TestBin.TARGET, "chosen");
        // WROKDIR_NAME is created inside the folder passed in, even without prepare.
        dirManager.initChoosedWorkDir(chosen.getPath());
        assertTrue(new File(chosen, DirManager.WROKDIR_NAME).isDirectory());
    }
}
