// Joins the library as the tool does: a logger listener, the work dir, then one APK's jobs.
// Run from a scratch folder that is the bin dir (see README), with stubs/ first on PATH:
//   java -cp <repo>/target/classes <repo>/examples/Example.java <apk> <keystore> <alias> <password>

import com.test.rebuilttool.manager.DirManager;
import com.test.rebuilttool.utils.AdbUtils;

public class Example {
    public static void main(String[] args) {
        final String apk = args[0];
        final DirManager dirManager = DirManager.getInstance();
        dirManager.setLoggerListener(msg -> System.out.println("[log] " + msg));
        System.out.println("work dir ready: " + dirManager.checkWorkDir());
        System.out.println("package: " + AdbUtils.getPkgFromApk(apk));
        System.out.println("debuggable: " + AdbUtils.isApkDebuggable(apk));
        final String signed = dirManager.getBuildDir() + "signed.apk";
        AdbUtils.apkSign(args[1], apk, signed, args[2], args[3]);
        AdbUtils.verifyV2Sign(signed);
        if (AdbUtils.isAdbDeviceConneced()) {
            AdbUtils.install(signed);
            System.out.println("running package: " + AdbUtils.showRunningpkg());
            System.out.println("pulled: " + AdbUtils.getRunningApkPath());
            AdbUtils.uninstall(AdbUtils.getPkgFromApk(signed));
        }
    }
}
