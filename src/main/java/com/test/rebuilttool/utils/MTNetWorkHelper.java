/*
 * Downloads one URL into a file path with HttpURLConnection and reports success as a boolean
 * instead of throwing.
 */
package com.test.rebuilttool.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class MTNetWorkHelper {
    /**
     * Fetches the URL and writes it to path.
     *
     * @return true when the server answered 200 and the file is written
     */
    public static boolean httpDownload(String url, String path) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status but 200, such as 404, returns before the target file is opened, so no
            // file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                System.out.println("download " + url + " answered " + connection.getResponseCode());
                return false;
            }
            try (InputStream in = connection.getInputStream()) {
                // An existing file at path is overwritten.
                Files.copy(in, Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every exit, including the early false returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
