/*
 * Computes a SHA-1 hash and an HmacSHA1 signature, both as lowercase hex, over strings or streams,
 * keyed by bytes read from a file. The copy constructor gives each thread its own Mac with the
 * same key and flags. The generateSignature flag decides whether the signing methods return a
 * signature or null, while validateSignature is only stored for shouldValidateSignatures to
 * report. One Mac serves both the string and the stream paths, and each doFinal resets it.
 */
package de.vw.exam.server.data.design.signature;

import de.vw.exam.server.data.core.signature.ExamSignature;
import de.vw.exam.server.data.core.signature.ExamStreamSignature;
import de.vw.exam.shared.common.constants.Empty;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes content with SHA-1 and signs it with HmacSHA1. Not thread safe: each thread takes a copy.
 */
public class SignatureGenerator {

	private static final String KEY_FILE = "exam.signature.keyfile";

	private static final String ALGORITHM = "HmacSHA1";

	private static final String HASH = "SHA-1";

	/**
	 * Kept so the copy constructor can initialise a new Mac with the same key.
	 */
	private final byte[] key;

	/**
	 * Holds state between update and doFinal, which is why one instance must not be used by two
	 * threads.
	 */
	private final Mac mac;

	/**
	 * False by default, so signing methods then return only the hash and a null signature.
	 */
	private boolean generateSignature;

	private boolean validateSignature;

	/**
	 * Both getDefault and the copy constructor end here, so every instance has an initialised Mac.
	 */
	private SignatureGenerator(final byte[] key) throws GeneralSecurityException {
		this.key = key;
		this.mac = Mac.getInstance(ALGORITHM);
		this.mac.init(new SecretKeySpec(key, ALGORITHM));
	}

	/**
	 * Shares the same key array and copies both flags, but builds its own Mac, so the copy can
	 * sign while the original does.
	 */
	public SignatureGenerator(final SignatureGenerator other) throws GeneralSecurityException {
		this(other.key);
		this.generateSignature = other.generateSignature;
		this.validateSignature = other.validateSignature;
	}

	/**
	 * The generator whose key is the content of the file that the setting exam.signature.keyfile names.
	 */
	public static SignatureGenerator getDefault() throws IOException, GeneralSecurityException {
		// Read on each call, so a changed system property affects only generators created
		// afterwards.
		final String keyFile = System.getProperty(KEY_FILE);
		if (keyFile == null) {
			throw new IOException("No signature key: the setting " + KEY_FILE + " is missing");
		}
		// The key is the file's raw bytes; a trailing newline in the file, for example, becomes
		// part of the key.
		return new SignatureGenerator(Files.readAllBytes(Paths.get(keyFile)));
	}

	public void setGenerateSignature(final boolean generateSignature) {
		this.generateSignature = generateSignature;
	}

	public void setValidateSignature(final boolean validateSignature) {
		this.validateSignature = validateSignature;
	}

	public boolean shouldValidateSignatures() {
		return this.validateSignature;
	}

	/**
	 * The hash of the string's bytes in the given charset (null as no bytes), and their signature when signatures
	 * are generated.
	 */
	public ExamSignature generateSignature(final String content, final Charset charset)
			throws GeneralSecurityException {
		final byte[] bytes = content == null ? Empty.NO_BYTE : content.getBytes(charset);
		// A new MessageDigest on each call, so hashing needs no reset and shares no state.
		final String hash = hex(MessageDigest.getInstance(HASH).digest(bytes));
		// The MAC is computed only when the flag is set, and doFinal leaves the Mac reset for the
		// next call.
		return new ExamSignature(hash, this.generateSignature ? hex(this.mac.doFinal(bytes)) : null);
	}

	/**
	 * Reads the stream (null as no bytes) and copies it to the output when one is given.
	 */
	public ExamStreamSignature generateSignature(final InputStream content, final OutputStream out)
			throws IOException, GeneralSecurityException {
		// Hash and byte count come back either way; the flag decides only whether the signature is
		// included.
		return sign(content, out, this.generateSignature);
	}

	/**
	 * Whether the signature is the one of the string's UTF-8 bytes.
	 */
	public boolean validateSignature(final String content, final String signature) throws GeneralSecurityException {
		final byte[] bytes = content == null ? Empty.NO_BYTE : content.getBytes(StandardCharsets.UTF_8);
		// Computed whatever the validateSignature flag says; the comparison is case-sensitive
		// against lowercase hex, and a null signature gives false.
		return hex(this.mac.doFinal(bytes)).equals(signature);
	}

	public boolean validateSignature(final InputStream content, final OutputStream out, final String signature)
			throws IOException, GeneralSecurityException {
		// Always signs, whatever generateSignature says, because the result must be compared; the
		// stream is read to its end.
		return sign(content, out, true).getSignature().equals(signature);
	}

	private ExamStreamSignature sign(final InputStream content, final OutputStream out, final boolean withSignature)
			throws IOException, GeneralSecurityException {
		final MessageDigest digest = MessageDigest.getInstance(HASH);
		// Clears anything left by an earlier call that threw between update and doFinal.
		this.mac.reset();
		long size = 0;
		if (content != null) {
			final byte[] buffer = new byte[8192];
			for (int read = content.read(buffer); read >= 0; read = content.read(buffer)) {
				digest.update(buffer, 0, read);
				this.mac.update(buffer, 0, read);
				if (out != null) {
					out.write(buffer, 0, read);
				}
				// A 20000-byte stream might arrive as reads of 8192, 8192 and 3616 bytes, giving a
				// size of 20000.
				size += read;
			}
		}
		// Computed even when not wanted, so the Mac is always reset for the next call.
		final String signature = hex(this.mac.doFinal());
		// Neither stream is closed here; both stay with the caller.
		return new ExamStreamSignature(hex(digest.digest()), withSignature ? signature : null, size);
	}

	private static String hex(final byte[] bytes) {
		final StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (final byte b : bytes) {
			// Formatter treats a negative byte as unsigned, so -1 gives "ff" and 10 gives "0a",
			// and SHA-1's 20 bytes become 40 characters.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

}
