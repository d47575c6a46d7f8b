package de.vw.exam.server.shared.common.log;

/**
 * A log code, printed at the start of each log message.
 */
public interface ILogCode {

	/**
	 * Printed first in each log line, followed by one space; a null code prints as "null".
	 */
	String code();

}
