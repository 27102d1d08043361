// Stand-in: replaces the outside library nl.knowledgeplaza.util, which no registry serves.
package nl.knowledgeplaza.util;

import org.apache.log4j.Logger;

public class Log4jUtil {
	/**
	 * A log4j Logger named after the class that calls this method.
	 */
	public static Logger createLogger() {
		return Logger.getLogger(new Throwable().getStackTrace()[1].getClassName());
	}
}
