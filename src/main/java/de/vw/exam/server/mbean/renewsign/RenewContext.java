/*
 * Holds the state that one signature renewal run needs for a single model: its database kind, a
 * configured SignatureGenerator, and a cache of signatures for content known to occur often.
 * getSignature looks in that cache before it asks the generator. The map of lib-module blob ids is
 * filled by callers through addLibModuleBlob and read back with getLibModuleBlob while the context
 * lives.
 */
package de.vw.exam.server.mbean.renewsign;

import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.DatabaseKindUtil;
import de.vw.exam.server.data.core.signature.ExamSignature;
import de.vw.exam.server.data.core.signature.ExamStreamSignature;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.signature.SignatureGenerator;
import de.vw.exam.server.data.design.so.common.EmptySOFactory;
import de.vw.exam.server.data.design.so.doc.DocDescriptionSO;
import de.vw.exam.server.data.design.so.doc.DocMeta;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.mbean.renewsign.util.LogCode;
import de.vw.exam.server.shared.common.FullNameStringFetcher;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.common.constants.Empty;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

import org.eclipse.jdt.annotation.Checks;

public class RenewContext {
	static final ExamLogger LOGGER = ExamLogger.getLogger(RenewContext.class);

	/**
	 * Keyed by serialized content. HashMap accepts a null key, so the signature of null content
	 * can be stored here too.
	 */
	private final Map<String, ExamSignature> defaultSignatures = new HashMap<>();
	private final Map<String, String> libModuleBlobIds = new HashMap<>();
	private final SignatureGenerator signatureGen;
	private final String modelId;
	private final DatabaseKind dbKind;

	public RenewContext(final String modelId, boolean forceValidate) {
		this.modelId = modelId;
		this.dbKind = DatabaseKindUtil.getDbKind(modelId);
		this.signatureGen = initGenerator(modelId, forceValidate);
		// Must come after initGenerator, because the cached signatures are computed with that
		// generator.
		initDefaultSignatures(this.defaultSignatures, this.signatureGen);
	}

	public String getModelId() {
		return this.modelId;
	}

	public DatabaseKind getDbKind() {
		return this.dbKind;
	}

	public SignatureGenerator getSignatureGen() {
		return this.signatureGen;
	}

	public EntityManager getCurrentEntityManager() {
		// Throws if the provider has no current entity manager for this model.
		return Checks.requireNonNull(ExamEntityManagerProvider.getInstance(this.modelId).getCurrentEntityManager());
	}

	public ExamSignature getSignature(final String content) throws GeneralSecurityException {
		// A cache hit skips signing; on a miss the content is signed as UTF-8 and the result is
		// not cached.
		ExamSignature signature = this.defaultSignatures.get(content);
		if (signature == null)
			signature = this.signatureGen.generateSignature(content, StandardCharsets.UTF_8);
		return signature;
	}

	public ExamContentSignature getSignature(final Blob content)
			throws GeneralSecurityException, IOException, SQLException {
		// A null blob uses the cached null signature and an empty byte array. If that entry is
		// missing because precalculation failed, the code falls through with a null stream.
		if (content == null) {
			// If content is NULL, use the precalculated signature for null
			ExamSignature signature = this.defaultSignatures.get(null);
			if (signature != null)
				return new ExamContentSignature(signature.getHash(), signature.getSignature(), Empty.NO_BYTE);
		}

		// try-with-resources accepts a null resource and skips closing it.
		try (InputStream is = content == null ? null : content.getBinaryStream()) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream(1024); // 1kb
			// The generator writes into out, and those bytes become the content of the returned
			// object.
			ExamStreamSignature signature = this.signatureGen.generateSignature(is, out);
			return new ExamContentSignature(signature.getHash(), signature.getSignature(), out.toByteArray());
		}
	}

	/**
	 * Returns null if no replacement was recorded for this original blob id.
	 */
	public String getLibModuleBlob(final String originalLibModuleBlobId) {
		return this.libModuleBlobIds.get(originalLibModuleBlobId);
	}

	public void addLibModuleBlob(final String originalLibModuleBlobId, final String newLibModuleBlobId) {
		this.libModuleBlobIds.put(originalLibModuleBlobId, newLibModuleBlobId);
	}

	/**
	 * Creates the SignatureGenerator to use.
	 */
	@SuppressWarnings({ "resource" })
	private static SignatureGenerator initGenerator(final String modelId, boolean forceValidate) {
		try {
			// Generating signatures is always on; validating them is switched on only when
			// forceValidate is set.
			final SignatureGenerator signatureGen = new SignatureGenerator(SignatureGenerator.getDefault());
			signatureGen.setGenerateSignature(true);
			if (forceValidate)
				signatureGen.setValidateSignature(true);
			return signatureGen;
		} catch (GeneralSecurityException | IOException e) {
			// Checked setup failures become a ServerInternalErrorException that carries the model
			// id.
			throw new ServerInternalErrorException("Error during initialization of signature generator", modelId, e);
		}
	}

	/**
	 * Pre-calculates the signatures of well known contents.
	 */
	private static void initDefaultSignatures(final Map<String, ExamSignature> defaultSignatures,
			final SignatureGenerator signatureGen) {
		// The cached entries are computed in this order: empty description, description with de
		// and en entries, empty stereotypes, the empty string, and null.
		final FullNameStringFetcher fnf = new FullNameStringFetcher("DummyPO");

		try {
			defaultSignatures.clear();
			// The dummy PO serves only to produce the exact serialized strings that real rows hold
			// for these default values.
			final XmElementVersionPO dummyPO = new XmElementVersionPO();
			dummyPO.setId(new IdObjBranchVersion());

			DocSO docSO = EmptySOFactory.getEmptyDocSO();
			SOGetterSetter.setDocSO(fnf, dummyPO, docSO);

			addSignature(defaultSignatures, signatureGen, dummyPO.getDescriptionSerialized());

			// Mock up an extended desc: DE + EN descriptions
			final DocDescriptionSO deSO = DocMeta.FACTORY.createDocDescriptionSO();
			deSO.setLang("de");
			final DocDescriptionSO enSO = DocMeta.FACTORY.createDocDescriptionSO();
			enSO.setLang("en");
			docSO.getDescriptions().add(deSO);
			docSO.getDescriptions().add(enSO);

			// The same DocSO, now holding two empty descriptions, is serialized again to produce
			// the second cached string.
			SOGetterSetter.setDocSO(fnf, dummyPO, docSO);

			addSignature(defaultSignatures, signatureGen, dummyPO.getDescriptionSerialized());

			// Add signature of empty stereotypes
			SOGetterSetter.setTagAssignmentSO(fnf, dummyPO, EmptySOFactory.getEmptyTagAssignmentsSO());

			addSignature(defaultSignatures, signatureGen, dummyPO.getStereoValuesSerialized());

			// Add default signature for empty String and null
			addSignature(defaultSignatures, signatureGen, "");
			addSignature(defaultSignatures, signatureGen, null);
		} catch (Exception e) {
			// The first failure ends precalculation and leaves the map partly filled. Later
			// lookups then miss and sign on demand, so a failure here makes signing slower, not
			// wrong.
			LOGGER.warn(LogCode.WARN_RENEW, e, "Failed to precalculate well known content");
		}
	}

	private static void addSignature(Map<String, ExamSignature> defaultSignatures, SignatureGenerator signatureGen,
			String string) throws GeneralSecurityException {
		final ExamSignature sig = signatureGen.generateSignature(string, StandardCharsets.UTF_8);
		defaultSignatures.put(string, sig);
	}

}
