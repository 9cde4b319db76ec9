/*
 * Turns a properties resource into the plain key-to-text map that a SqlTemplatesProvider returns.
 */
package com.beldetia.spi.ijc.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Helpers for {@link SqlTemplatesProvider} implementations.
 */
public final class SqlTemplatesSupport {

    private SqlTemplatesSupport() {
    }

    /**
     * Reads the templates from a properties resource found relative to {@code clazz} (UTF-8).
     *
     * @throws IOException when the resource is missing or unreadable
     */
    public static Map<String, String> fromProperties(Class<?> clazz, String resource) throws IOException {
        Properties props = new Properties();
        // A relative resource name resolves against the package of clazz, so the file must sit in
        // that package. The try-with-resources closes the stream even when load fails.
        try (InputStream in = clazz.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("Missing resource " + resource + " beside " + clazz.getName());
            }
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        Map<String, String> templates = new HashMap<>();
        // Every key and value read by load is a String, so each entry of the file is copied into
        // the map.
        for (String key : props.stringPropertyNames()) {
            templates.put(key, props.getProperty(key));
        }
        return templates;
    }
}
