/*
 * Keeps one shared set of directory paths (work, build, temp, scan) and builds tool and resource
 * paths from the work dir or the program's bin dir. Startup calls checkWorkDir. It reads the saved
 * work_dir setting, falls back to a folder under the bin dir, and stores the result through
 * setWorkDir, which also derives the scan dir. It then creates the build and temp_files subfolders
 * and runs checkRes, which copies any missing resource from the bin dir into the work dir. Getters
 * such as getAnalysisDir or getPemDir create their subfolder each time they are called.
 */
package com.test.rebuilttool.manager;

import com.test.rebuilttool.MyClass;
import com.test.rebuilttool.listener.MainLoggerListener;
import com.test.rebuilttool.settings.SettingHelper;
import com.test.rebuilttool.utils.MTUtils;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

/**
 *  目录管理
 */

public class DirManager {
    /**
     * Folder name created under the bin dir by setDefaultWorkDir, or under a user-chosen folder by
     * initChoosedWorkDir.
     */
    public static final String WROKDIR_NAME = "DeBugToolsWorkDir";
    /**
     * Built eagerly, and the constructor is private, so every caller shares this one instance and
     * its path fields.
     */
    private  static final DirManager ourInstance = new DirManager();
    /**
     * Held as given; readers go through replaceFileSeparator, and getDebugSmalisPath may append a
     * separator to this field in place.
     */
    private String workDir = "";
    private String buildDir = "";
    private String tempDir = "";
    private String scanResultDir = "";


    /**
     * Optional; while it is null, logInfo drops every message.
     */
    private MainLoggerListener loggerListener;

    public void setLoggerListener(MainLoggerListener loggerListener) {
        this.loggerListener = loggerListener;
    }

    public static DirManager getInstance() {
        return ourInstance;
    }

    private DirManager() {

    }

    /**
     * Each jar name is joined directly to getWorkDir with no separator added, so it lands inside
     * the work dir only when that path ends with one.
     */
    public static String getApkSignerPath() {
        return getInstance().getWorkDir() + "apksigner.jar";
    }

    public static String getApktoolPath() {
        return getInstance().getWorkDir() + "apktool_2.4.1.jar";
    }

    public static String getBundletoolPath() {
        return getInstance().getWorkDir() + "bundletool-all-1.0.0.jar";
    }

    /**
     * Only a bare command name is returned, so finding the executable is left to whatever runs the
     * command.
     */
    public static String getLinuxAdbtoolPath() {
        return "adb";
    }

    public static String getAaptPath() {
        return "aapt";
    }

    /**
     * Picks the Windows executable name (.exe) or the plain binary name, both inside the bin dir.
     */
    public static String getZipAlignPath() {
        if (MTUtils.isWinOS()) {
            return getInstance().getCurrBinDir() + "zipalign.exe";
        }
        return getInstance().getCurrBinDir() + "zipalign";
    }
    public static String getJarsignerPath(){
        if (MTUtils.isWinOS()) {
            return getInstance().getCurrBinDir() + "jarsigner.exe";
        }
        return getInstance().getCurrBinDir() + "jarsigner";
    }


    public static String getPemJarPath() {
        return getInstance().getCurrBinDir() + "pepk.jar";
    }

    public static String getAvidlyKeyStorePath() {
        return getInstance().getCurrBinDir() + "signature";
    }

    public static String KEY_STORE_PATH = "";

    public static String getWindowsAdbtoolPath() {
        return "adb";
    }

    public String getRecycleViewResPath() {
        return getCurrBinDir() + "recyclerview";
    }

    public String getKeyStorePath() {
        return getInstance().getWorkDir() + "debug.keystore";
    }
    public String getSkPlistPath(){
        return getInstance().getWorkDir() + "debug.keystore";
    }


    private String replaceFileSeparator(String path) {
        return MTUtils.fomatPath(path);
    }

    public String getWorkDir() {
        return replaceFileSeparator(workDir);
    }

    private void setScanResultDir(String scanResultDir) {
        this.scanResultDir = scanResultDir;
    }

    public String getScanResultDir() {
        return replaceFileSeparator(scanResultDir);
    }

    /**
     * Each call creates the analysis folder if it is missing before returning the path ending in a
     * separator; getUpltvCodeScanDir, getTmpsDir and getPemDir follow the same pattern.
     */
    public String getAnalysisDir() {
        String dir = getWorkDir() + "analysis" + File.separator;
        MTUtils.createDirIfNotExist(dir);
        return dir;
    }

    public String getUpltvCodeScanDir() {
        String dir = getWorkDir() + "checkCode" + File.separator;
        MTUtils.createDirIfNotExist(dir);
        return dir;
    }

    public String getTmpsDir() {
        String dir = getWorkDir() + "tmps" + File.separator;
        MTUtils.createDirIfNotExist(dir);
        return dir;
    }

    public String getLoggerDir() {
        // When the work dir resolves to only a separator, this returns empty rather than creating
        // a logger folder at the filesystem root.
        if (getWorkDir().equals(File.separator)) {
            return "";
        }
        String dir = getWorkDir() + "logger" + File.separator;
        MTUtils.createDirIfNotExist(dir);
        return dir;
    }

    public void setWorkDir(String workDir) {
        this.workDir = workDir;
        // The scan dir is derived only here, so it follows the work dir only when the work dir is
        // changed through this setter.
        scanResultDir = getWorkDir() + "scan" + File.separator;
    }

    public String getBuildDir() {
        return replaceFileSeparator(buildDir);
    }

    public String getTempDir() {
        return replaceFileSeparator(tempDir);
    }

    public void setBuildDir(String buildDir) {
        this.buildDir = buildDir;
    }

    public void setTempDir(String tempDir) {
        this.tempDir = tempDir;
    }

    public String getInfoPlistPath() {
        return getCurrBinDir() + "Info.plist";
    }

    /**
     * Resolves the folder the program runs from. On Windows it uses the user.dir property;
     * elsewhere it runs pwd and trims the output. Either way the result gets a trailing separator,
     * e.g. C:\tools becomes C:\tools\. An empty or root-only result returns empty, and in debug
     * mode a RebuiltTool subfolder is appended.
     */
    public String getCurrBinDir() {
        String dir = "";
        if (MTUtils.isWinOS()) {
            String currDir = System.getProperty("user.dir");

                // Removes the launcher script name when user.dir ends with it.
                if (currDir.endsWith(".bat")){
                    currDir = currDir.replace("RebuiltTool.bat", "");
                }
             if (!currDir.endsWith(File.separator)) {
                 currDir = currDir + File.separator;
             }
             dir = currDir;

        } else {
            // Throws NullPointerException if the pwd call returns null.
            final String currDir = Objects.requireNonNull(MTUtils.execOnMac("pwd")).trim();
            dir = currDir + File.separator;
        }

        if (dir.equals("") || dir.equals(File.separator)) {
            return "";
        } else {
            if (MyClass.debug) {
                return dir + "RebuiltTool" + File.separator;
            }

            return dir;
        }


    }

    /**
     * Order matters: the work dir is set before the subfolders are created, and checkRes runs last
     * because its resource paths are built from the work dir.
     */
    public boolean checkWorkDir() {
        String workDir = SettingHelper.getInstance().readSetting("work_dir");
        File wd = new File(workDir);
        // Falls back to the default when the saved setting is empty, points nowhere, or points to
        // a file.
        if (workDir.equals("") || !wd.exists() || !wd.isDirectory()) {
            workDir = setDefaultWorkDir();

        }
        getInstance().setWorkDir(workDir);
        // Subfolders are created only when there is a non-empty work dir to put them in.
        if (!"".equals(workDir)) {
            checkWorkSubDir(workDir);
        }
        return checkRes();
    }

    /**
     * The build and temp paths are recorded only when createDirIfNotExist reports success;
     * otherwise the earlier values are kept.
     */
    private void checkWorkSubDir(String workDir) {
        if (!workDir.endsWith(File.separator)) {
            workDir = workDir + File.separator;
        }
        String buildPath = workDir + "build";
        String tempPath = workDir + "temp_files";
        if (MTUtils.createDirIfNotExist(buildPath)) {
            getInstance().setBuildDir(buildPath);
        }
        if (MTUtils.createDirIfNotExist(tempPath)) {
            getInstance().setTempDir(tempPath);
        }

    }

    /**
     * Returns the bin dir plus the work-dir name without a trailing separator, and returns it
     * whether or not the folder could be created.
     */
    private String setDefaultWorkDir() {
        String defaultpath = getInstance().getCurrBinDir();
        final String path = defaultpath + DirManager.WROKDIR_NAME;
        if (MTUtils.createDirIfNotExist(path)) {

        }
        return path;
    }

    public boolean checkRes() {
        // Short-circuits: it stops at the first resource that is neither present nor copyable from
        // the bin dir.
        return checkResFiles(getDebugSmalisPath()) && checkResFiles(getInstance().getKeyStorePath()) &&checkResFiles(getApktoolPath())&&checkResFiles(getBundletoolPath())&&checkResFiles(getInstance().getCurrBinDir() + "default_android_keyword.json");
    }

    /**
     * Returns true when the file already exists. Otherwise it scans only the top level of the bin
     * dir for an entry with the same name and copies it to the target path. For example, a missing
     * workDir/debugsmalis-v3.6 is copied from bin/debugsmalis-v3.6; an unreadable bin dir is
     * treated as empty.
     */
    public boolean checkResFiles(String path) {
        File destFile = new File(path);
        if (destFile.exists()) {
            return true;
        }
        logInfo("初始化res 文件:" + path + "...");
        File binDir = new File(getInstance().getCurrBinDir());
        File[] files = binDir.listFiles();
        if (files == null) {
            files = new File[0];
        }
        for (File f : files) {
            if (f.getName().equals(destFile.getName())) {
                try {
                    MTUtils.copyFolder(f, destFile);
                    logInfo("init " + path + " res fininshed");
                    return true;
                } catch (IOException e) {
                    logInfo("init " + path + " res error");
                    e.printStackTrace();
                    return false;
                }
            }
        }
        logInfo("bin目录中找不到 " + destFile.getName() + " 文件");
        return false;

    }

    private void logInfo(String msg) {
        if (loggerListener != null) {
            loggerListener.updateLog(msg);
        }
    }

    private String getDebugSmalisPath() {
        // Appends the separator to the workDir field itself, so later getWorkDir calls also see
        // it.
        if (!workDir.endsWith(File.separator)) {
            workDir = workDir + File.separator;
        }
        return workDir + "debugsmalis-v3.6";
    }

    /**
     * Creates the work folder under the chosen dir but returns the parent with a trailing
     * separator; e.g. /data creates /data/DeBugToolsWorkDir and returns /data/.
     */
    public String initChoosedWorkDir(String dir) {
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }
        final String path = dir + WROKDIR_NAME;
        if (MTUtils.createDirIfNotExist(path)) {
            logInfo("work dir" + path);
        } else {
            String failMessage = "work dir create fail   " + path;
            logInfo(failMessage);
        }
        return dir;
    }

    public String getPemDir() {
        String dir = getWorkDir() + "pem" + File.separator;
        MTUtils.createDirIfNotExist(dir);
        return dir;
    }


}
