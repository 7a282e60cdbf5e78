package com.test.rebuilttool;

import com.test.rebuilttool.manager.DirManager;
import com.test.rebuilttool.utils.MTUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The tests' bin dir is Surefire's working directory, target/bin; their work dir is "target/work dir",
 * with a space as a user's folder often has.
 */
public final class TestBin {
    public static final File BIN = new File(System.getProperty("user.dir"));
    public static final File TARGET = BIN.getParentFile();
    public static final File WORK = new File(TARGET, "work dir");
    public static final String KEYWORD_JSON = "default_android_keyword.json";

    private TestBin() {
    }

    /**
     * Lays out the bin dir, points work_dir at an empty WORK, sets it up and puts apksigner.jar in it.
     */
    public static void prepare() throws IOException {
        Path zipalign = BIN.toPath().resolve("zipalign");
        if (!Files.exists(zipalign, LinkOption.NOFOLLOW_LINKS)) {
            Files.createSymbolicLink(zipalign, Paths.get("/usr/bin/zipalign"));
        }
        for (String name : new String[]{"debug.keystore", "apktool_2.4.1.jar", "bundletool-all-1.0.0.jar", KEYWORD_JSON, "debugsmalis-v3.6/a.smali"}) {
            write(new File(BIN, name), name);
        }
        MTUtils.deleteDir(WORK);
        assertTrue(WORK.mkdirs());
        write(new File(BIN, "setting.properties"), "work_dir=" + WORK.getPath() + "\n");
        assertTrue(DirManager.getInstance().checkWorkDir());
        Files.copy(Paths.get("/usr/share/java/apksigner.jar"), WORK.toPath().resolve("apksigner.jar"), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds target/apks/NAME.apk for package PKG with a launchable activity and a stored asset, which
     * can leave it not 4-byte aligned (the signing test checks that it does).
     */
    public static String makeApk(String name, String pkg, boolean debuggable) throws Exception {
        File dir = new File(TARGET, "apks/" + name);
        write(new File(dir, "AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg + "\">\n"
                + "  <application" + (debuggable ? " android:debuggable=\"true\"" : "") + ">\n"
                + "    <activity android:name=\".MainActivity\"><intent-filter><action android:name=\"android.intent.action.MAIN\"/>"
                + "<category android:name=\"android.intent.category.LAUNCHER\"/></intent-filter></activity>\n"
                + "  </application>\n</manifest>\n");
        write(new File(dir, "assets/ab.txt"), "hi\n");
        String apk = new File(TARGET, "apks/" + name + ".apk").getPath();
        run("aapt", "package", "-f", "-M", dir + "/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-A", dir + "/assets", "-0", "txt", "-F", apk);
        return apk;
    }

    /**
     * Makes target/apks/NAME.jks with one RSA key under ALIAS; key and store share PASSWORD.
     */
    public static File makeKeystore(String name, String alias, String password) throws Exception {
        File ks = new File(TARGET, "apks/" + name + ".jks");
        ks.delete();
        run("keytool", "-genkeypair", "-keystore", ks.getPath(), "-alias", alias, "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "365", "-dname", "CN=Test", "-storepass", password, "-keypass", password);
        return ks;
    }

    /**
     * Runs the command and returns its output; fails the test when it exits non-zero.
     */
    public static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    /**
     * What the job prints to System.out.
     */
    public static String captureOut(Runnable job) {
        PrintStream old = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            job.run();
        } finally {
            System.setOut(old);
        }
        return buffer.toString();
    }
}
