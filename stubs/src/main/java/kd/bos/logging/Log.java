// Stand-in for the host platform: a logger writing through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
	private final Logger logger;

	Log(String name) {
		this.logger = Logger.getLogger(name);
	}

	private void log(Level level, String msg, Throwable e) {
		logger.logp(level, logger.getName(), null, msg, e);
	}

	public void debug(String msg) {
		log(Level.FINE, msg, null);
	}

	public void info(String msg) {
		log(Level.INFO, msg, null);
	}

	public void warn(String msg) {
		log(Level.WARNING, msg, null);
	}

	public void warn(String msg, Throwable e) {
		log(Level.WARNING, msg, e);
	}

	public void error(String msg) {
		log(Level.SEVERE, msg, null);
	}

	public void error(String msg, Throwable e) {
		log(Level.SEVERE, msg, e);
	}
}
