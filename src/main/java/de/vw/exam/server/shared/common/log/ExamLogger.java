/*
 * Wraps a java.util.logging Logger named after the given class. The info, warn and error methods
 * map to INFO, WARNING and SEVERE and all go through log. That method writes the log code, a space
 * and the message, formatting the message only when arguments are given.
 */
package de.vw.exam.server.shared.common.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs messages that start with their log code, through java.util.logging.
 */
public final class ExamLogger {

	private final Logger logger;

	private ExamLogger(final Logger logger) {
		this.logger = logger;
	}

	public static ExamLogger getLogger(final Class<?> clazz) {
		return new ExamLogger(Logger.getLogger(clazz.getName()));
	}

	public void info(final ILogCode code, final String format, final Object... args) {
		log(Level.INFO, code, null, format, args);
	}

	public void warn(final ILogCode code, final String format, final Object... args) {
		log(Level.WARNING, code, null, format, args);
	}

	public void warn(final ILogCode code, final Throwable cause, final String format, final Object... args) {
		log(Level.WARNING, code, cause, format, args);
	}

	public void error(final ILogCode code, final Throwable cause, final String format, final Object... args) {
		log(Level.SEVERE, code, cause, format, args);
	}

	/**
	 * Formats only when there are arguments: a finished message may hold a %.
	 */
	private void log(final Level level, final ILogCode code, final Throwable cause, final String format,
			final Object... args) {
		// Checking the level first skips both the formatting and the string concatenation when the
		// level is off.
		if (this.logger.isLoggable(level)) {
			final String message = args.length == 0 ? format : String.format(format, args);
			// The logger's name is passed as the source class and the method is null. The cause is
			// null for info and for warn without a Throwable.
			this.logger.logp(level, this.logger.getName(), null, code.code() + " " + message, cause);
		}
	}

}
