package com.test.rebuilttool.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class MTUtils {
    /**
     * Exit code of the last command run by execOnMac, execOnWindows or execCmd.
     */
    public static int execResult = 0;

    public static boolean isWinOS() {
        return System.getProperty("os.name").toLowerCase().startsWith("win");
    }

    /**
     * Turns '/' and '\' into File.separator and ends the path with one separator.
     */
    public static String fomatPath(String path) {
        String res = path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
        if (!res.endsWith(File.separator)) {
            res = res + File.separator;
        }
        return res;
    }

    /**
     * @return true when the folder exists afterwards, also when it was there before
     */
    public static boolean createDirIfNotExist(String path) {
        File dir = new File(path);
        dir.mkdirs();
        return dir.isDirectory();
    }

    public static String execCmd(String cmd) {
        if (isWinOS()) {
            return execOnWindows(cmd);
        }
        return execOnMac(cmd);
    }

    public static String execOnMac(String cmd) {
        return exec("/bin/sh", "-c", cmd);
    }

    public static String execOnWindows(String cmd) {
        return exec("cmd", "/c", cmd);
    }

    /**
     * Runs the command with stderr merged into stdout, prints each output line and returns them, each
     * ending in "\n"; sets execResult to the exit code. Returns null when the process cannot be started.
     */
    private static String exec(String... command) {
        final StringBuilder output = new StringBuilder();
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    System.out.println(line);
                    output.append(line).append("\n");
                }
            }
            execResult = process.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
            execResult = -1;
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            execResult = -1;
        }
        return output.toString();
    }

    /**
     * Copies a file, or a folder with all below it.
     */
    public static void copyFolder(File src, File dest) throws IOException {
        if (src.isDirectory()) {
            createDirIfNotExist(dest.getPath());
            String[] names = src.list();
            if (names == null) {
                throw new IOException("can not list " + src);
            }
            for (String name : names) {
                copyFolder(new File(src, name), new File(dest, name));
            }
        } else {
            Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Deletes a file or a whole folder.
     */
    public static boolean deleteDir(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return file.delete();
    }
}
