package de.vw.exam.server.data.core.signature;

/**
 * The hash and the signature of a content.
 */
public class ExamSignature {

	private final String hash;

	/**
	 * Null when the generator does not produce signatures. The hash is always set.
	 */
	private final String signature;

	public ExamSignature(final String hash, final String signature) {
		this.hash = hash;
		this.signature = signature;
	}

	public String getHash() {
		return this.hash;
	}

	public String getSignature() {
		return this.signature;
	}

}
