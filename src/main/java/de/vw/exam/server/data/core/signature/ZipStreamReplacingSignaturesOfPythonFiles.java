/*
 * Rebuilds a zip in memory so that each .py entry starts with a fresh signature line over the rest
 * of the file. Every other entry is copied unchanged, in the same order and with the same name and
 * time. Because an existing signature line is stripped before signing, running a zip through twice
 * replaces the line instead of stacking a second one.
 */
package de.vw.exam.server.data.core.signature;

import de.vw.exam.server.data.design.signature.SignatureGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The given zip, in which each Python file starts with a line holding the signature of the rest of the file.
 */
public class ZipStreamReplacingSignaturesOfPythonFiles extends FilterInputStream {

	private static final String SIGNATURE_LINE = "# signature: ";

	public ZipStreamReplacingSignaturesOfPythonFiles(final InputStream zip, final SignatureGenerator gen)
			throws IOException, GeneralSecurityException {
		// The whole rewritten zip is built before the stream opens, so memory use grows with the
		// zip.
		super(new ByteArrayInputStream(replaceSignatures(zip, gen)));
	}

	private static byte[] replaceSignatures(final InputStream zip, final SignatureGenerator gen)
			throws IOException, GeneralSecurityException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipInputStream in = new ZipInputStream(zip); ZipOutputStream zipOut = new ZipOutputStream(out)) {
			// Closing the ZipInputStream at the end of the try also closes the given stream.
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				byte[] bytes = in.readAllBytes();
				// The match is case-sensitive, so an entry named A.PY is copied unchanged.
				if (entry.getName().endsWith(".py")) {
					bytes = replaceSignature(new String(bytes, StandardCharsets.UTF_8), gen);
				}
				final ZipEntry newEntry = new ZipEntry(entry.getName());
				newEntry.setTime(entry.getTime()); // the same content gives the same zip
				zipOut.putNextEntry(newEntry);
				zipOut.write(bytes);
				zipOut.closeEntry();
			}
		}
		// Read only after the try block, because closing the ZipOutputStream writes the central
		// directory the zip needs.
		return out.toByteArray();
	}

	private static byte[] replaceSignature(final String file, final SignatureGenerator gen)
			throws GeneralSecurityException {
		String rest = file;
		if (file.startsWith(SIGNATURE_LINE)) {
			final int lineEnd = file.indexOf('\n');
			// For example, "# signature: abc\nprint(1)\n" leaves "print(1)\n"; a file with a
			// signature line and no newline leaves an empty rest.
			rest = lineEnd < 0 ? "" : file.substring(lineEnd + 1);
		}
		final String signature = gen.generateSignature(rest, StandardCharsets.UTF_8).getSignature();
		return (SIGNATURE_LINE + signature + "\n" + rest).getBytes(StandardCharsets.UTF_8);
	}

}
