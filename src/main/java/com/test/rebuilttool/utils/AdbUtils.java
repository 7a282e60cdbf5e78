/*
 * Static helpers that run adb, aapt, zipalign, apksigner, jarsigner and keytool as command lines,
 * using paths from DirManager. Results come from each command's text output and from the shared
 * MTUtils.execResult exit code, which each caller reads right after its command runs. apkSign
 * chains the others: it ensures the signer jar exists, aligns the APK when the alignment check
 * fails, then signs it. While these steps run, LoggerHelper's outLogInUI flag is set on and
 * cleared again in the paths that complete.
 */
package com.test.rebuilttool.utils;

import com.test.rebuilttool.logger.LoggerHelper;
import com.test.rebuilttool.manager.DirManager;

import java.io.File;

public class AdbUtils {
    /**
     * adb devices prints a header ending in "attached", followed by one line per device. When the
     * output ends right after the header with one or two newlines, no device is listed.
     */
    public static boolean isAdbDeviceConneced() {
        final String devices = execAdbCmd(" devices");
        return !devices.endsWith("attached\n\n") && !devices.endsWith("attached\n");
    }

    /**
     * Returns empty when the file is missing or aapt exits non-zero; otherwise parses the package
     * name out of the aapt badging output.
     */
    public static String getPkgFromApk(String filepath) {
        File file = new File(filepath);
        if (!file.exists()) {
            System.out.println("getPkgFromApk file not exist :" + file.getAbsolutePath());
            return "";
        }
        String result = MTUtils.execCmd(DirManager.getAaptPath() + " dump badging \"" + file.getAbsolutePath() + "\"");


        if (MTUtils.execResult != 0) {
            System.out.println("getPkgFromApk exec result !=0");
            return "";
        }
        // skip past "package: name='" to the package name
        int startIndex = result.indexOf("package: name=");
        final String sub = result.substring(startIndex + 15);
        // Cuts at the closing quote; e.g. "package: name='com.a.b' versionCode=..." gives com.a.b.
        return sub.substring(0, sub.indexOf("'"));
    }

    /**
     * Chooses the Windows or non-Windows executor, and treats the APK as debuggable only when aapt
     * succeeds and its output contains application-debuggable.
     */
    public static boolean isApkDebuggable(String filepath) {
        File file = new File(filepath);
        if (!file.exists()) {
            return false;
        }
        String result = "";
        if (MTUtils.isWinOS()) {
            result = MTUtils.execOnWindows(DirManager.getAaptPath() + " dump badging \"" + file.getAbsolutePath() + "\"");
        } else {
            result = MTUtils.execOnMac(DirManager.getAaptPath() + " dump badging \"" + file.getAbsolutePath() + "\"");
        }
        if (MTUtils.execResult != 0) {
            return false;
        }
        return result.contains("application-debuggable");
    }

    public static String installRe(String path) {
        // -r replaces an existing install; -t (allow test packages) is added only when aapt
        // reports the APK as debuggable.
        String cmdargs = isApkDebuggable(path) ? " install -r -t " : " install -r ";
        return execAdbCmd(cmdargs + "\"" + path + "\"");
    }

    public static String install(String path) {
        String cmdargs = isApkDebuggable(path) ? " install -t " : " install ";
        return execAdbCmd(cmdargs + "\"" + path + "\"");

    }

    public static String uninstall(String pkg) {
        return execAdbCmd("  uninstall " + pkg);
    }


    public static String showRunningpkg() {
        try {
            final String cmd = " shell dumpsys window | grep mCurrentFocus";
            final String result = execAdbCmd(cmd);
            if ("".equals(result)) {
                return "";
            }
            System.out.println(result);
            // focus line looks like "... u0 <pkg>/<activity>"
            final int startIndex = result.indexOf("u0");
            final String sub = result.substring(startIndex + 2);
            final String re = sub.substring(1, sub.indexOf("/"));
            System.out.println("\nre" + re);
            return re;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }


    }

    /**
     * Pulls the APK of the app currently in focus into the build dir as base.apk, deleting an
     * existing copy first, and returns that local path even if the pull fails.
     */
    public static String getRunningApkPath() {
        final String pkg = showRunningpkg();
        if ("".equals(pkg)) {
            return "";
        }
        String path = execAdbCmd(" shell pm path " + pkg);
        System.out.println("apk path in device:" + path);
        if (path.equals("")) {
            return "";
        }
        path = path.replace("\n", " ");
        // pm path prints one package:<path> line per APK, and newlines are turned into spaces
        // before the split. For example, "package:/d/x/base.apk package:/d/x/split.apk" splits so
        // that element 1 is "/d/x/base.apk package"; cutting after the first .apk leaves
        // /d/x/base.apk.
        String[] paths = path.split(":");

        String destpath = DirManager.getInstance().getBuildDir() + "base.apk";
        File file = new File(destpath);
        if (file.exists()) {
            file.delete();
        }
        path = paths[1];
        path = path.substring(0, path.indexOf(".apk") + 4);
        execAdbCmd(" pull " + path + " \"" + destpath + "\"");
        return file.getAbsolutePath();
    }

    /**
     * The argument is appended with no separator, so every cmd passed here starts with a space.
     */
    public static String execAdbCmd(String cmd) {
        if (!MTUtils.isWinOS()) {
            return MTUtils.execOnMac(DirManager.getLinuxAdbtoolPath() + cmd);
        } else {
            return MTUtils.execOnWindows(DirManager.getWindowsAdbtoolPath() + cmd);
        }
    }

    /**
     * When the zipalign binary is missing, it is downloaded next to the bin dir path and made
     * executable. The check then runs zipalign -c -v 4, and the result is true only when it exits
     * with code 0.
     */
    public static boolean zipAlignCheck(String apkPath) {
        LoggerHelper.getInstance().outLogInUI = true;
        String destPath = DirManager.getZipAlignPath();
        File file = new File(destPath);
        if (!file.exists()) {
            System.out.println("downloading zipalign...");
            String url = "";
            if (MTUtils.isWinOS()) {
                url = "https://files.example/tools/zipalign.exe";
            } else {
                url = "https://files.example/tools/zipalign";
            }
            final boolean downloadResult = MTNetWorkHelper.httpDownload(url, file.getAbsolutePath());
            if (!downloadResult) {
                System.out.println("download failed!");
                return false;
            }
            System.out.println("download succeed!");

            boolean canExec = file.canExecute();
            System.out.println("zipalign executable:" + canExec);
            if (!canExec) {
                boolean setResult = file.setExecutable(true);
                System.out.println("result of set zipalign executable true" + setResult);
            }
            boolean canExecAfterSet = file.canExecute();
            System.out.println("zipalign executable:" + canExecAfterSet);
            if (!canExecAfterSet) {
                System.out.println("zipalign can not execute");
                return false;
            }
        }

        final String command = DirManager.getZipAlignPath() + " -c -v 4 \"" + apkPath + "\"";

        MTUtils.execCmd(command);
        LoggerHelper.getInstance().outLogInUI = false;
        return MTUtils.execResult == 0;
    }

    /**
     * Any existing output file is deleted first; the input is then aligned to 4-byte boundaries
     * into outPath, and success is judged from the exit code.
     */
    public static boolean zipAlign(String apkPath, String outPath) {
        LoggerHelper.getInstance().outLogInUI = true;
        File outFile = new File(outPath);
        if (outFile.exists()) {
            outFile.delete();
        }


        final String command = DirManager.getZipAlignPath() + " 4 \"" + apkPath + "\" \"" + outPath + "\"";

        MTUtils.execCmd(command);
        LoggerHelper.getInstance().outLogInUI = false;
        return MTUtils.execResult == 0;
    }

    /**
     * Returns true when apksigner.jar is already in the work dir or downloads successfully.
     */
    public static boolean validApkSignJar() {
        final String path = DirManager.getApkSignerPath();
        File file = new File(path);
        if (!file.exists()) {
            System.out.println("downloading apksigner.jar .....");
            String url = "https://files.example/tools/apksigner.jar";

            final boolean downloadResult = MTNetWorkHelper.httpDownload(url, file.getAbsolutePath());
            if (!downloadResult) {
                System.out.println("down load apksigner.jar failed");
                return false;
            }
            System.out.println("down load apksigner.jar succeed！");
            return true;
        }
        System.out.println("apksigner.jar existed!");
        return true;
    }

    public static void apkSign(String ksPath, String inPutApkPath, String outputApkPath, String alias, String ksPass) {
        LoggerHelper.getInstance().outLogInUI = true;

        boolean jarReady = validApkSignJar();
        if (!jarReady) {
            return;
        }

        File destFile = new File(outputApkPath);
        boolean res;
        if (destFile.exists()) {
            System.out.println("deleteing exist out file...");
            res = MTUtils.deleteDir(destFile);
            if (!res) {
                System.out.println("delete exist out file failed! path = " + outputApkPath);
                System.out.println("please delete it manually and try again!");
                LoggerHelper.getInstance().outLogInUI = false;
                return;
            }
        }
        // Strips a trailing .apk in any case and adds a suffix; e.g. app.APK becomes
        // app_zipaligned.apk. Signing uses this file only when alignment was needed.
        String zippedPath = inPutApkPath.replaceFirst("(?i)\\.apk$", "") + "_zipaligned.apk";
        if (!zipAlignCheck(inPutApkPath)) {
            System.out.println("file not zipaligned ,zipalign ......");
            res = zipAlign(inPutApkPath, zippedPath);
            if (!res) {
                System.out.println("zipalign failed");
                LoggerHelper.getInstance().outLogInUI = false;
                return;
            }
            inPutApkPath = zippedPath;
        } else {
            LoggerHelper.getInstance().outLogInUI = true;
            System.out.println("file has zipalign  4-byte ,start sign...");
        }
        LoggerHelper.getInstance().outLogInUI = true;
        try {
            // Paths are wrapped in quotes so that spaces survive when the arguments are joined
            // into one command string; the store password uses apksigner's pass: prefix.
            final String[] params = new String[11];
            params[0] = "sign";
            params[1] = "--ks";
            params[2] = "\"" + ksPath + "\"";
            params[3] = "--ks-key-alias";
            params[4] = alias;
            params[5] = "--ks-pass";
            params[6] = "pass:" + ksPass;
            params[7] = "-v";
            params[8] = "--out";
            params[9] = "\"" + outputApkPath + "\"";
            params[10] = "\"" + inPutApkPath + "\"";
            final StringBuilder builder = new StringBuilder();
            for (String s : params) {
                builder.append(s).append(" ");
            }
            final String command = "java -jar \"" + DirManager.getApkSignerPath() + "\" " + builder.toString();
            MTUtils.execCmd(command);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("sign failed!!");

            System.out.println("sign failed!!");
        } finally {
            // The temporary aligned copy is removed on every exit from the try. The success
            // message reads the execResult left by the last command that ran.
            final File zippedFile = new File(zippedPath);
            if (zippedFile.exists()) {
                zippedFile.delete();
            }
            if (MTUtils.execResult == 0) {
                System.out.println("signed file path :" + outputApkPath);
            } else {
                System.out.println("sign failed!!");
            }
            LoggerHelper.getInstance().outLogInUI = false;
        }
    }

    /**
     * Reports success only when apksigner verify -v output states that both the v1 and v2 schemes
     * verified true.
     */
    public static void verifyV2Sign(String apkPath) {
        LoggerHelper.getInstance().outLogInUI = true;
        boolean jarReady = validApkSignJar();
        if (!jarReady) {
            return;
        }
        System.out.println("verifying sign... -------------------------\n\n\n\n");
        try {
            final String command = "java -jar \"" + DirManager.getApkSignerPath() + "\" verify -v \"" + apkPath + "\"";
            final String output = MTUtils.execCmd(command);
            String v1True = "Verified using v1 scheme (JAR signing): true";
            String v2True = "Verified using v2 scheme (APK Signature Scheme v2): true";
            boolean v1 = output.contains(v1True);
            boolean v2 = output.contains(v2True);
            System.out.println("Verified using v1 scheme (JAR signing):" + v1);
            System.out.println("Verified using v2 scheme (APK Signature Scheme v2):" + v2);
            if (v1 && v2) {
                System.out.println("verify success!");
                System.out.println("file path = " + apkPath);

            } else {
                System.out.println("verify failed!");
                System.out.println("verify failed!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            LoggerHelper.getInstance().outLogInUI = false;
        }

    }

    /**
     * Writes the result next to the input, e.g. app.apk becomes appsigned.apk, deleting an
     * existing file first. It then runs jarsigner with a SHA-256 digest and returns the command
     * output.
     */
    public static String resignApk(File apkFile, File keystorefile, String keypass, String keystore_pass, String alias) {
        String destpath = "";
        if (apkFile.getName().endsWith(".apk")) {
            destpath = apkFile.getParent() + File.separator + apkFile.getName().replace(".apk", "signed.apk");
        } else if (apkFile.getName().endsWith(".aab")) {
            destpath = apkFile.getParent() + File.separator + apkFile.getName().replace(".aab", "signed.aab");
        }

        File file = new File(destpath);
        if (file.exists()) {
            file.delete();
        }

        final String cmd = "jarsigner -verbose -digestalg SHA-256 -keystore \"" + keystorefile.getAbsolutePath() + "\" -keypass " + keypass + " -storepass " + keystore_pass + " -signedjar \"" + destpath + "\"  \"" + apkFile.getAbsolutePath() + "\" " + alias;
        return MTUtils.execCmd(cmd);

    }
    public static String signWithAvidlyKeyStore(File apk) {

        return resignApk(apk, new File(DirManager.getAvidlyKeyStorePath()), "<KEY_PASSWORD>", "<KEYSTORE_PASSWORD>", "key");
    }

    /**
     * Returns keytool's printed certificate details; isAvidlySigned inspects this text.
     */
    public static String checkSign(File rsafile) {

        return MTUtils.execCmd("keytool -printcert -file \"" + rsafile.getAbsolutePath() + "\"");
    }

    /**
     * True only when the output contains both the expected SHA1 and SHA256 fingerprint lines.
     */
    public static boolean isAvidlySigned(String result) {
        if (result.contains("SHA1: 7F:DA:5B:68:33:3A:B7:27:36:42:2B:A9:FD:A5:BA:61:10:09:C9:D7") && result.contains("SHA256: 78:6B:55:83:44:E7:54:C7:AA:16:DF:91:A1:9B:BD:E4:49:8E:2D:17:79:71:E0:B9:C3:43:EE:B7:DD:CA:EB:1D")) {
            return true;
        }
        return false;
    }

    /**
     * Only builds the command string for the pepk jar with the keystore and alias key; it does not
     * run it.
     */
    public static String getpemCmd(String encrykey,String outpath) {
        return "java -jar " + DirManager.getPemJarPath() + " --keystore=" + DirManager.getAvidlyKeyStorePath() + " --alias=key --output="+outpath+" --encryptionkey=" + encrykey;
    }

    public static String clearCache(String pkg) {
        return execAdbCmd(" shell pm clear " + pkg);
    }

    public static boolean isPkgInstalled(String pkg) {
        final String res = execAdbCmd(" shell pm list packages");
        System.out.println("isntalled packages :" + res);
        if (MTUtils.execResult != 0) {

            return false;
        }
        if ("".equals(res)) {
            return false;
        }
        // The match includes the trailing newline, so a query for com.a does not match a listed
        // com.a.b.
        return res.contains("package:" + pkg + "\n");


    }
}
