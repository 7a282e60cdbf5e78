/*
 * Reads one value from setting.properties in the working directory, loading the file anew on every
 * call, so edits show up without a restart.
 */
package com.test.rebuilttool.settings;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 *  Settings: the properties file setting.properties (UTF-8) in the folder the program runs from
 */
public class SettingHelper {
    public static final String SETTING_FILE_NAME = "setting.properties";
    private static final SettingHelper ourInstance = new SettingHelper();

    public static SettingHelper getInstance() {
        return ourInstance;
    }

    private SettingHelper() {

    }

    public String readSetting(String key) {
        Properties properties = new Properties();
        // The reader decodes UTF-8; a missing file or bytes that are not UTF-8 raise an
        // IOException.
        try (Reader reader = Files.newBufferedReader(Paths.get(System.getProperty("user.dir"), SETTING_FILE_NAME))) {
            properties.load(reader);
        } catch (IOException e) {
            // Then "" comes back, the same as for an absent key.
            return "";
        }
        return properties.getProperty(key, "");
    }
}
