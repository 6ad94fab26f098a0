/*
 * Loads key-value settings once, when the class is first initialized, from a file named
 * milatix.properties in the working directory and from a classpath resource of the same name, both
 * read as UTF-8. It merges them so values from the working-directory file override classpath
 * values. Callers only read the merged result through the two static getters, and nothing reloads
 * it later.
 */
package com.milatix.openapi.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class ConfigLoader {

    /**
     * Filled only by the static block and never changed afterward.
     */
    private static final Properties properties = new Properties();

    // 外部配置文件名
    private static final String EXTERNAL_PATH = "milatix.properties";

    static {
        Properties externalProps = new Properties();
        Properties internalProps = new Properties();

        // --- A. 加载外部配置 (优先级更高) ---
        File file = new File(EXTERNAL_PATH);
        // 只有当文件真实存在且是一个文件时才加载（防止读到目录）
        if (file.exists() && file.isFile()) {
            // Any IOException is swallowed, which leaves externalProps empty or partly loaded, so
            // classpath values still apply.
            try (InputStream input = new FileInputStream(file);
                 InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                externalProps.load(reader);
            } catch (IOException ignored) {
            }
        }

        // --- B. 加载内部配置 (兜底) ---
        try (InputStream input = ConfigLoader.class.getClassLoader().getResourceAsStream(EXTERNAL_PATH)) {
            // 只有当流不为 null 时才读取
            if (input != null) {
                InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8);
                internalProps.load(reader);
            }
        } catch (IOException ignored) {
        }

        // --- C. 合并配置 (覆盖) ---
        // 外部覆盖内部
        properties.putAll(internalProps);
        // The order matters because the second putAll overwrites shared keys. For example, if the
        // classpath has port=80 and the file has port=8080, the result is 8080.
        properties.putAll(externalProps);
    }

    public static String getProperty(String key) {
        // Returns null when the key is in neither source.
        return properties.getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        // Returns defaultValue only when the key is absent from both sources.
        return properties.getProperty(key, defaultValue);
    }
}
