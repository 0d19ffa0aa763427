/*
 * Thin wrapper that passes info and error calls to an SLF4J logger. The format overloads use
 * SLF4J's {} placeholders.
 */
package kd.bos.logging;

import org.slf4j.Logger;

public class Log {
	private final Logger logger;

	Log(Logger logger) {
		this.logger = logger;
	}

	public void info(String msg) {
		logger.info(msg);
	}

	public void info(String format, Object arg) {
		logger.info(format, arg);
	}

	public void error(String format, Object arg, Throwable e) {
		logger.error(format, arg, e);
	}
}
