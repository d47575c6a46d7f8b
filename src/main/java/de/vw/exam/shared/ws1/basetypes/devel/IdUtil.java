package de.vw.exam.shared.ws1.basetypes.devel;

/**
 * Writes ids as they stand in XML.
 */
public final class IdUtil {

	private IdUtil() {
	}

	public static String asXML(final long id) {
		// Plain decimal, with a leading minus for negative ids.
		return Long.toString(id);
	}

}
