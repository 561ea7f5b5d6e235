/*
 * Looks up single settings in properties files in the working directory, reopening and parsing the
 * file on every call so that edits take effect at once.
 */
package belnonix.com.utilities;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Property {

	private final static Logger logger = Logger.getLogger(Property.class);

	// config.properties in the working directory
	public static String getProperty(String key) {
		return read("config.properties", key);
	}

	// jdbc.properties in the working directory
	public static String getPropertyJdbc(String key) {
		return read("jdbc.properties", key);
	}

	/**
	 * A missing or unreadable file is logged and leaves the Properties empty, so the lookup
	 * returns null, just as for an absent key.
	 */
	private static String read(String file, String key) {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
		return properties.getProperty(key);
	}
}
