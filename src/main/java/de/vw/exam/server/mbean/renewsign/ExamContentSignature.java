/*
 * Holds a signature's hash and signature string together with the content bytes they were computed
 * from; the length passed to the superclass is taken from those bytes, so content must not be
 * null.
 */
package de.vw.exam.server.mbean.renewsign;

import de.vw.exam.server.data.core.signature.ExamStreamSignature;

public class ExamContentSignature extends ExamStreamSignature {
	private byte[] content;

	public ExamContentSignature(String hash, String signature, byte[] content) {
		super(hash, signature, content.length);
		this.content = content;
	}

	public byte[] getContent() {
		return content;
	}

}
