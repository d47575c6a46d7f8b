package de.vw.exam.server.shared.common;

/**
 * Names the element that a message is about.
 */
public class FullNameStringFetcher {

	private final String fullName;

	public FullNameStringFetcher(final String fullName) {
		this.fullName = fullName;
	}

	@Override
	public String toString() {
		// SOGetterSetter uses this text as the context of its error messages.
		return this.fullName;
	}

}
