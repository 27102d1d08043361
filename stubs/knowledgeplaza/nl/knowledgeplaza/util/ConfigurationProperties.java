// Stand-in: replaces the outside library nl.knowledgeplaza.util, which no registry serves.
package nl.knowledgeplaza.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of configuration.properties on the classpath, read once.
 */
public class ConfigurationProperties {
	private static ConfigurationProperties cInstance = null;

	private final Properties iProperties = new Properties();

	private ConfigurationProperties() {
		try (InputStream lIn = ConfigurationProperties.class.getResourceAsStream("/configuration.properties")) {
			if (lIn != null) {
				iProperties.load(lIn);
			}
		} catch (IOException e) {
			throw new IllegalStateException("configuration.properties cannot be read", e);
		}
	}

	public static synchronized ConfigurationProperties get() {
		if (cInstance == null) {
			cInstance = new ConfigurationProperties();
		}
		return cInstance;
	}

	/**
	 * The value of pKey, or null where the setting is absent.
	 */
	public String get(String pKey) {
		return iProperties.getProperty(pKey);
	}
}
