package de.vw.exam.server.shared.common.exception;

/**
 * An unexpected error of the server, with the context in which it occurred.
 */
public class ServerInternalErrorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ServerInternalErrorException(final String message, final String context, final Throwable cause) {
		// The context follows in parentheses, e.g. "load failed (model m1)".
		super(message + " (" + context + ")", cause);
	}

}
