/*
 * Holds shared zero-length arrays; the private constructor blocks instantiation.
 */
package de.vw.exam.shared.common.constants;

/**
 * Shared empty arrays.
 */
public final class Empty {

	public static final byte[] NO_BYTE = new byte[0];

	public static final String[] NO_STRING = new String[0];

	private Empty() {
	}

}
