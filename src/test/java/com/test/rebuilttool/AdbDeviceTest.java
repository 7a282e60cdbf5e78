/*
 * Drives install, reinstall, running-app pull, cache clear and uninstall through AdbUtils against
 * a device folder named by ADB_STUB_HOME. Class setup prepares the bin and work dirs once and
 * builds one debuggable APK. Before each test the device folder is wiped and recreated, so every
 * test starts with nothing installed.
 */
package com.test.rebuilttool;

import com.test.rebuilttool.manager.DirManager;
import com.test.rebuilttool.utils.AdbUtils;
import com.test.rebuilttool.utils.MTUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The adb jobs against stubs/adb, first on the tests' PATH, whose device lives in $ADB_STUB_HOME.
 */
public class AdbDeviceTest {
    private static final String PKG = "com.example.device";
    /**
     * ADB_STUB_HOME must be set: new File(null) throws NullPointerException when the class loads.
     */
    private static final File DEVICE = new File(System.getenv("ADB_STUB_HOME"));
    private static String apk;

    @BeforeClass
    public static void setUp() throws Exception {
        TestBin.prepare();
        apk = TestBin.makeApk("device", PKG, true);
    }

    @Before
    public void attachEmptyDevice() {
        MTUtils.deleteDir(DEVICE);
        assertTrue(DEVICE.mkdirs());
    }

    @Test
    public void deviceConnectedOnlyWhileStubFolderExists() {
        assertTrue(AdbUtils.isAdbDeviceConneced());
        // Removing the folder is what makes the device read as disconnected.
        MTUtils.deleteDir(DEVICE);
        assertFalse(AdbUtils.isAdbDeviceConneced());
    }

    @Test
    public void secondInstallFailsButInstallReReplaces() {
        assertTrue(AdbUtils.install(apk).contains("Success"));
        assertTrue(AdbUtils.isPkgInstalled(PKG));
        // A plain install of an installed package reports Failure, while installRe replaces it.
        assertTrue(AdbUtils.install(apk).contains("Failure"));
        assertTrue(AdbUtils.installRe(apk).contains("Success"));
    }

    @Test
    public void runningAppIsPulledIntoBuildDir() throws Exception {
        AdbUtils.install(apk);
        assertEquals(PKG, AdbUtils.showRunningpkg());
        String pulled = AdbUtils.getRunningApkPath();
        // The pulled copy lands in the build dir as base.apk and must match the installed APK byte
        // for byte.
        assertEquals(DirManager.getInstance().getBuildDir() + "base.apk", pulled);
        assertArrayEquals(Files.readAllBytes(Paths.get(apk)), Files.readAllBytes(Paths.get(pulled)));
    }

    @Test
    public void clearCacheAndUninstallRemoveApp() {
        AdbUtils.install(apk);
        assertTrue(AdbUtils.clearCache(PKG).contains("Success"));
        assertTrue(AdbUtils.uninstall(PKG).contains("Success"));
        assertFalse(AdbUtils.isPkgInstalled(PKG));
    }
}
