package com.elratix.globalconfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings shared by the whole service, read once from the classpath resource global.properties.
 */
public class GlobalConfig {

    private static final String PROPERTIES_RESOURCE = "global.properties";

    private static Properties properties;

    /**
     * Returns the one shared Properties, loading it on the first call.
     */
    public static synchronized Properties getProperties() throws IOException {
        if (properties == null) {
            Properties loaded = new Properties();
            try (InputStream in = GlobalConfig.class.getClassLoader().getResourceAsStream(PROPERTIES_RESOURCE)) {
                loaded.load(in);
            }
            properties = loaded;
        }
        return properties;
    }
}
