package de.vw.exam.server.data.core.signature;

/**
 * The hash and the signature of a streamed content, with its size.
 */
public class ExamStreamSignature extends ExamSignature {

	private final long size;

	public ExamStreamSignature(final String hash, final String signature, final long size) {
		super(hash, signature);
		this.size = size;
	}

	@Override
	public String toString() {
		// Shows only the hash and the size in bytes; the signature is left out of the text.
		return getHash() + " (" + this.size + " bytes)";
	}

}
