/*
 * Checks the APK jobs that need no device: reading the package and debuggable flag, aligning and
 * signing, jar re-signing with a certificate printout, the pepk command line and HTTP download.
 * One setup builds a debuggable APK and a keystore whose store and key share PASSWORD. Outside
 * tools such as apksigner and jarsigner check the results, and TestBin.run fails the test on a
 * non-zero exit.
 */
package com.test.rebuilttool;

import com.sun.net.httpserver.HttpServer;
import com.test.rebuilttool.utils.AdbUtils;
import com.test.rebuilttool.utils.MTNetWorkHelper;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AdbUtilsTest {
    private static final String PASSWORD = "secret123";
    private static String debugApk;
    private static File keystore;

    @BeforeClass
    public static void setUp() throws Exception {
        TestBin.prepare();
        debugApk = TestBin.makeApk("debug", "com.example.debug", true);
        keystore = TestBin.makeKeystore("test key", "tester", PASSWORD);
    }

    @Test
    public void readsPackageNameAndDebuggableFlag() throws Exception {
        String plainApk = TestBin.makeApk("plain", "com.example.plain", false);
        assertEquals("com.example.debug", AdbUtils.getPkgFromApk(debugApk));
        assertEquals("com.example.plain", AdbUtils.getPkgFromApk(plainApk));
        assertTrue(AdbUtils.isApkDebuggable(debugApk));
        assertFalse(AdbUtils.isApkDebuggable(plainApk));
        // A missing file gives "" and false rather than an exception.
        assertEquals("", AdbUtils.getPkgFromApk("missing.apk"));
        assertFalse(AdbUtils.isApkDebuggable("missing.apk"));
    }

    @Test
    public void apkSignAlignsSignsAndVerifies() throws Exception {
        String in = TestBin.makeApk("to sign", "com.example.sign", false);
        // The space in the output name exercises paths that contain spaces.
        String out = new File(TestBin.TARGET, "apks/signed out.apk").getPath();
        // The stored asset leaves the unsigned input unaligned, so the alignment must come from
        // apkSign.
        assertFalse(AdbUtils.zipAlignCheck(in));
        AdbUtils.apkSign(keystore.getPath(), in, out, "tester", PASSWORD);
        TestBin.run("java", "-jar", "/usr/share/java/apksigner.jar", "verify", out);
        assertTrue(AdbUtils.zipAlignCheck(out));
        // No intermediate _zipaligned file may be left next to the input.
        assertFalse(new File(in.replace(".apk", "_zipaligned.apk")).exists());
        // verifyV2Sign reports only by printing, so its output is captured.
        assertTrue(TestBin.captureOut(() -> AdbUtils.verifyV2Sign(out)).contains("verify success!"));
        assertTrue(TestBin.captureOut(() -> AdbUtils.verifyV2Sign(in)).contains("verify failed!"));
        // The same APK with an upper-case .APK suffix; signing must leave the input in place and
        // still write an aligned output.
        File upper = new File(in.replace(".apk", ".APK"));
        Files.copy(Paths.get(in), upper.toPath(), StandardCopyOption.REPLACE_EXISTING);
        AdbUtils.apkSign(keystore.getPath(), upper.getPath(), out, "tester", PASSWORD);
        assertTrue(upper.isFile());
        assertTrue(AdbUtils.zipAlignCheck(out));
    }

    @Test
    public void resignApkWritesJarSignedCopyWhoseCertificateIsChecked() throws Exception {
        // The copy goes beside the input with ".apk" replaced by "signed.apk", e.g. apks/debug.apk
        // becomes apks/debugsigned.apk; the returned string serves only as the failure message.
        String signed = AdbUtils.resignApk(new File(debugApk), keystore, PASSWORD, PASSWORD, "tester");
        File out = new File(debugApk.replace(".apk", "signed.apk"));
        assertTrue(signed, out.isFile());
        TestBin.run("jarsigner", "-verify", out.getPath());
        // jarsigner names the signature block after the alias in upper case, so alias tester gives
        // META-INF/TESTER.RSA; it is copied out because checkSign takes a File.
        File rsa = new File(TestBin.TARGET, "apks/TESTER.RSA");
        try (ZipFile zip = new ZipFile(out)) {
            Files.copy(zip.getInputStream(zip.getEntry("META-INF/TESTER.RSA")), rsa.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        String printed = AdbUtils.checkSign(rsa);
        assertTrue(printed, printed.contains("Owner: CN=Test") && printed.contains("SHA1: ") && printed.contains("SHA256: "));
        // A freshly generated key must not pass isAvidlySigned.
        assertFalse(AdbUtils.isAvidlySigned(printed));
        String sha1 = "SHA1: 7F:DA:5B:68:33:3A:B7:27:36:42:2B:A9:FD:A5:BA:61:10:09:C9:D7";
        String sha256 = "SHA256: 78:6B:55:83:44:E7:54:C7:AA:16:DF:91:A1:9B:BD:E4:49:8E:2D:17:79:71:E0:B9:C3:43:EE:B7:DD:CA:EB:1D";
        // isAvidlySigned needs both fingerprint lines; either one alone gives false.
        assertTrue(AdbUtils.isAvidlySigned(sha1 + "\n" + sha256));
        assertFalse(AdbUtils.isAvidlySigned(sha1));
        assertFalse(AdbUtils.isAvidlySigned(sha256));
    }

    @Test
    public void getpemCmdNamesJarKeystoreKeyAndOutput() {
        // The jar and the keystore are both taken from the bin dir and the alias is fixed to key;
        // the first argument becomes the encryption key and the second the output file.
        String bin = TestBin.BIN.getPath() + File.separator;
        assertEquals("java -jar " + bin + "pepk.jar --keystore=" + bin + "signature --alias=key --output=out.pem --encryptionkey=abc",
                AdbUtils.getpemCmd("abc", "out.pem"));
    }

    @Test
    public void httpDownloadWritesServedFileAndFailsOnNotFound() throws Exception {
        byte[] body = "zipalign binary".getBytes();
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tools/zipalign", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/tools/";
            File dest = new File(TestBin.TARGET, "downloaded");
            File missing = new File(TestBin.TARGET, "not-downloaded");
            assertTrue(MTNetWorkHelper.httpDownload(base + "zipalign", dest.getPath()));
            assertArrayEquals(body, Files.readAllBytes(Paths.get(dest.getPath())));
            assertFalse(MTNetWorkHelper.httpDownload(base + "nothing", missing.getPath()));
            // A 404 leaves no file behind.
            assertFalse(missing.exists());
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0);
        }
    }
}
