// Stand-in for the platform class org.cyberix.commons.utils.ParamBean (configuration).
package org.cyberix.commons.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Properties;

/**
 * A setting is the system property of that name, else the entry of the properties file named by
 * the system property cyberix.properties (when that file exists), else the caller's default.
 * The stand-in has one configuration, shared by every provider.
 */
public class ParamBean {

    /** System property naming the optional properties file. */
    private static final String PROPERTIES_FILE = "cyberix.properties";

    private static final ParamBean APP_SCOPE = new ParamBean();

    private String loadedName;
    private Properties fileProperties = new Properties();

    ParamBean() {
    }

    static ParamBean appScope() {
        return APP_SCOPE;
    }

    public static ParamBean getInstanceByProvider(String providerCode) {
        return APP_SCOPE;
    }

    public String getProperty(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            value = fileProperties().getProperty(key);
        }
        return value != null ? value : defaultValue;
    }

    /**
     * The provider's root directory, without trailing separator: providers.rootDir/code ("default" for a blank code).
     * providers.rootDir defaults to opencelldata under the working directory, so the default provider's root is the
     * relative opencelldata/default/ that the module's file-system paths name.
     */
    public String getChrootDir(String providerCode) {
        String rootDir = getProperty("providers.rootDir", Paths.get(System.getProperty("user.dir"), "opencelldata").toString());
        String provider = providerCode == null || providerCode.isBlank() ? "default" : providerCode;
        return rootDir + File.separator + provider;
    }

    /** The properties file, read again when its name changes. */
    private synchronized Properties fileProperties() {
        String name = System.getProperty(PROPERTIES_FILE);
        if (!Objects.equals(name, loadedName)) {
            Properties properties = new Properties();
            Path file = name == null || name.isBlank() ? null : Paths.get(name);
            if (file != null && Files.isRegularFile(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    properties.load(in);
                } catch (IOException e) {
                    throw new UncheckedIOException("Cannot read " + file, e);
                }
            }
            fileProperties = properties;
            loadedName = name;
        }
        return fileProperties;
    }
}
