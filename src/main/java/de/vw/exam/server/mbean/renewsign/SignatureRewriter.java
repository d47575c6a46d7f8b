/*
 * Recomputes and rewrites the stored signatures of model elements, one signature kind at a time,
 * taking the kinds from a queue. start drains the queue. For each kind, process reads the select
 * query in pages, and renewSignature turns each row into a SignJob. It checks the old signature
 * when validation is on, generates the new one, and skips rows whose signature is unchanged. Each
 * write runs in its own new transaction through the bean's business-object proxy, and failed
 * writes are retried per row up to three times before they are recorded as failed. For shared
 * blobs, a write may first move references to an existing blob with the same hash, and lib modules
 * get a separately re-signed blob.
 */
package de.vw.exam.server.mbean.renewsign;

import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.DatabaseKindUtil;
import de.vw.exam.server.data.core.base.Queries;
import de.vw.exam.server.data.core.hibernate.BlobUtil;
import de.vw.exam.server.data.core.hibernate.ConnectionWrapper;
import de.vw.exam.server.data.core.signature.ExamSignature;
import de.vw.exam.server.data.core.signature.ZipStreamReplacingSignaturesOfPythonFiles;
import de.vw.exam.server.data.design.po.structure.XmSharedReadonlyBlobPO;
import de.vw.exam.server.data.design.po.types.XmAttachmentKind;
import de.vw.exam.server.data.design.po.types.XmCodeMetaKind;
import de.vw.exam.server.data.design.signature.SignatureGenerator;
import de.vw.exam.server.data.design.util.IdGeneratorSharedUtil;
import de.vw.exam.server.mbean.renewsign.util.LogCode;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;

import javax.annotation.Resource;
import javax.ejb.AsyncResult;
import javax.ejb.Asynchronous;
import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.eclipse.jdt.annotation.Checks;

@Stateless
@LocalBean
public class SignatureRewriter {

  private static final Class<XmSharedReadonlyBlobPO> SHARED_BLOB_CLASS =
      XmSharedReadonlyBlobPO.class;
  static final ExamLogger LOGGER = ExamLogger.getLogger(SignatureRewriter.class);

  @EJB
  private XmSchemaPOAccessor schemaPOAccessor;

  @Resource
  private SessionContext sctx;

  /**
   * Content ids of lib-module attachments, rebuilt for each queue entry and filled only for the
   * shared-blob kind, so for other kinds the lib-module step in writeSignatureImpl never matches.
   */
  private final Set<Integer> libModules = new HashSet<>();

  /**
   * Runs asynchronously in a new transaction. poll does not block, so the loop ends as soon as the
   * queue is empty or process asks to abort.
   */
  @Asynchronous
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  @ExamInterceptors(CreateCurrentEntityManagerInterceptor.class)
  public Future<Void> start(final String modelId,
      final BlockingQueue<ESqlRenewSignature> queue, final boolean forceValidate) {

    final RenewContext renewContext = new RenewContext(modelId, forceValidate);
    EntityManager em = renewContext.getCurrentEntityManager();

    final String sql = "select contentid from xmelmtattachment where attachType="
        + XmAttachmentKind.LIB_MODULE.getValue();
    ESqlRenewSignature sqlRenewSignature = queue.poll();
    while (sqlRenewSignature != null) {
      // Cleared for every entry so ids loaded for a shared-blob entry never carry over to a later
      // kind.
      libModules.clear();
      if (ESqlRenewSignature.SIGNATURE_SHAREDBLOB == sqlRenewSignature) {
        // The query selects a single column, so each row comes back as a Number rather than an
        // Object[].
        Query selectQuery = Queries.createNativeQuery(em, sql, "select4blob");
        List<Object> resultList = selectQuery.getResultList();
        for (Object row : resultList) {
          libModules.add(((Number) row).intValue());
        }
      }

      final boolean doAbort = process(renewContext, sqlRenewSignature);

      if (doAbort)
        break;

      // Get next / or null, to terminate here
      sqlRenewSignature = queue.poll();
    }

    return new AsyncResult<Void>(null);
  }

  /**
   * Rows fetched per page by process.
   */
  private static int pageSize = 1000;

  /**
   * @return true if the process should be aborted!
   */
  private boolean process(final RenewContext renewContext, final ESqlRenewSignature sqlRenewSignature) {
    final String name = sqlRenewSignature.getName();
    LOGGER.info(LogCode.INFO_RENEW_TELL_STATE, "Start writing signatures for %s...", name);

    final String sql = sqlRenewSignature.getSelect(renewContext.getDbKind());
    final Query selectQuery = Queries.createNativeQuery(renewContext.getCurrentEntityManager(), sql, name);
    // The row limit stays fixed while setFirstResult moves the window forward one page per loop
    // pass.
    selectQuery.setMaxResults(pageSize);

    final Set<FailedSignJob> failed = new HashSet<>();

    final List<SignJob<?>> updateFailed = new ArrayList<>();
    int firstResult = 0;

    boolean repeat = true;
    while (repeat) {
      selectQuery.setFirstResult(firstResult);

      final List<Object> toGenerate = selectQuery.getResultList();
      renewSignature(renewContext, sqlRenewSignature, toGenerate, failed, updateFailed);
      firstResult += pageSize;
      // A short page ends the loop. With 2500 rows the passes start at 0, 1000 and 2000, and the
      // last returns 500. With exactly 2000 rows a third pass returns 0 rows and stops.
      repeat = toGenerate.size() == pageSize;
    }

    // Write failures from all pages are collected and retried once, after the whole scan.
    if (!updateFailed.isEmpty()) {
      retry(renewContext, sqlRenewSignature, failed, updateFailed);
    }

    final SessionContext sessionContext = sctx;
    // A missing context counts as cancelled. Row processing stops early on cancel, so the
    // milestone must not be set for a partial run.
    if ((sessionContext == null) || sessionContext.wasCancelCalled()) {
      LOGGER.info(LogCode.INFO_RENEW_TELL_STATE, "Abort writing signatures for %s", name);
      return true;
    }

    final XmSchemaPOAccessor accessor = Checks.requireNonNull(schemaPOAccessor);
    // The milestone is recorded together with the jobs that failed, which may be a non-empty set.
    accessor.setSignatureGenerationMilestone(renewContext.getModelId(), sqlRenewSignature, failed);

    LOGGER.info(LogCode.INFO_RENEW_TELL_STATE, "Finished writing signatures for %s", name);
    return false;
  }

  protected void retry(final RenewContext renewContext, final ESqlRenewSignature sqlRenewSignature,
      final Set<FailedSignJob> failed, final List<SignJob<?>> updateFailed) {

    final String name = sqlRenewSignature.getName();
    // The per-row query reloads current content and old signature by id, plus branch and version
    // for versioned kinds.
    final String sql = sqlRenewSignature.getSelectSpecific(renewContext.getDbKind());
    final Query selectSpecificQuery =
        Queries.createNativeQuery(renewContext.getCurrentEntityManager(), sql, name);

    // Retry the failed updates individually
    int retry = 3;
    List<SignJob<?>> remaining = new ArrayList<>(updateFailed);
    // Pre-decrementing from 3 allows three passes (retry 2, 1, 0) and stops at -1 or as soon as
    // nothing remains.
    while (!remaining.isEmpty() && --retry >= 0) {
      SignJob<?>[] retryUpdate = remaining.toArray(new SignJob[remaining.size()]);
      // renewSignature refills remaining with only the jobs that fail again in this pass.
      remaining.clear();

      for (SignJob<?> signJob : retryUpdate) {
        selectSpecificQuery.setParameter(1, signJob.getId());
        if (sqlRenewSignature.isVersioned()) {
          selectSpecificQuery.setParameter(2, signJob.getBranchid());
          selectSpecificQuery.setParameter(3, signJob.getVersionid());
        }

        @SuppressWarnings("unchecked")
        final List<Object> toGenerate = selectSpecificQuery.getResultList();
        // If the row no longer exists the result is empty, and the job is neither retried nor
        // recorded as failed.
        renewSignature(renewContext, sqlRenewSignature, toGenerate, failed, remaining);
      }
    }

    // Jobs still failing after three passes are recorded as failed.
    for (SignJob<?> signJob : remaining) {
      failed.add(new FailedSignJob(signJob, "Update of signature failed"));
    }
  }

  protected void renewSignature(final RenewContext renewContext,
      final ESqlRenewSignature sqlRenewSignature, final List<Object> toGenerate,
      final Set<FailedSignJob> failed, final List<SignJob<?>> updateFailed) {
    final SessionContext sessionContext = sctx;
    for (Object object : toGenerate) {
      // Checked before every row so a cancel takes effect mid-page.
      if ((sessionContext == null) || sessionContext.wasCancelCalled()) {
        break;
      }
      final SignJob<?> job = createSignJob(renewContext, sqlRenewSignature, failed, (Object[]) object);
      if (job == null)
        continue;

      // isSignatureValid has already recorded the failure, so the job is just skipped.
      if (!isSignatureValid(renewContext, job, sqlRenewSignature, failed))
        continue;

      ExamSignature sig = generateSignature(renewContext, job, sqlRenewSignature);
      // An unchanged signature needs no write.
      if (job.getOldSignature().equals(sig.getSignature()))
        continue;

      // Calling through the business object lets the container apply REQUIRES_NEW and the
      // interceptor; a direct call on this would run inside the current transaction.
      final SignatureRewriter rewriter = sessionContext.getBusinessObject(getClass());
      final String error =
          rewriter.writeSignature(renewContext.getModelId(), job, sig, renewContext.getSignatureGen(), libModules);
      // A non-null message means the row was not written. The job goes to the retry list, and its
      // separate transaction keeps other rows' writes unaffected.
      if (error != null) {
        LOGGER.info(LogCode.DBG, "No Update for: " + job + " due to: " + error);
        updateFailed.add(job);
      }
    }
  }

  /**
   * Reads the row by ESqlRenewSignature column indices. Branch and version stay 0 for unversioned
   * kinds. On a read error it records a failed job and returns null.
   */
  protected static SignJob<?> createSignJob(final RenewContext renewContext,
      final ESqlRenewSignature sqlRenewSignature, final Set<FailedSignJob> failed,
      final Object[] values) {
    final long id = ((Number) values[ESqlRenewSignature.SELECT_COLUMN_ID_IDX]).longValue();
    int branchId = 0;
    int versionId = 0;

    if (sqlRenewSignature.isVersioned()) {
      branchId = ((Number) values[ESqlRenewSignature.SELECT_COLUMN_BRANCHID_IDX]).intValue();
      versionId = ((Number) values[ESqlRenewSignature.SELECT_COLUMN_VERSIONID_IDX]).intValue();
    }
    final String name = sqlRenewSignature.getName();
    Object content;
    String oldSignature;

    // For non-blob kinds the message switches after the content is read, so it names whichever
    // read failed. For shared blobs it stays the content message.
    String what = "Unable to read content";
    try {
      if (ESqlRenewSignature.SIGNATURE_SHAREDBLOB == sqlRenewSignature) {
        content = getBlob(renewContext, values);
      } else {
        content = getClobOrStringAsString(values[ESqlRenewSignature.SELECT_COLUMN_SER_IDX], name, id);
        what = "Unable to read signature";
      }

      oldSignature = getClobOrStringAsString(values[ESqlRenewSignature.SELECT_COLUMN_SHA_IDX], name, id);
    } catch (SQLException e) {
      LOGGER.error(LogCode.ERR_RENEW, e, what + " %s for element %d", name, id);
      failed.add(new FailedSignJob(
          id, branchId, versionId, name, what + ". Cause: " + e.getCause()));
      return null;
    }
    return new SignJob<Object>(sqlRenewSignature, id, branchId, versionId, content, oldSignature);
  }

  /**
   * On Oracle the row already holds the Blob. Elsewhere the content is read again by id over JDBC.
   * A missing row or null blob becomes an SQLException, which createSignJob records as a failed
   * job.
   */
  private static Blob getBlob(final RenewContext renewContext, final Object[] values)
      throws SQLException {
    if (renewContext.getDbKind() == DatabaseKind.ORACLE) {
      return (Blob) values[ESqlRenewSignature.SELECT_COLUMN_SER_IDX];
    }

    int origSharedBlobId = ((Number) values[ESqlRenewSignature.SELECT_COLUMN_ID_IDX]).intValue();
    final String sqlReadSharedBlob = "select b.CONTENT from XMSHAREDBLOB b where b.id=?";

    ConnectionWrapper conn = new ConnectionWrapper(renewContext.getCurrentEntityManager());
    try (PreparedStatement readSharedBlob = conn.prepareStatement(sqlReadSharedBlob)) {
      readSharedBlob.setInt(1, origSharedBlobId);

      readSharedBlob.execute();
      try (ResultSet rs = readSharedBlob.getResultSet()) {
        Blob blob = null;
        if (rs != null) {
          if (rs.next()) {
            blob = rs.getBlob(1);
          }
        }
        if (blob != null)
          return blob;
      }
    }
    throw new SQLException("Blob " + origSharedBlobId + " cannot be found??");
  }

  private static boolean isSignatureValid(final RenewContext renewContext, final SignJob<?> signJob,
      final ESqlRenewSignature sqlRenewSignature, final Set<FailedSignJob> failed) {
    final SignatureGenerator signatureGen = renewContext.getSignatureGen();

    // With validation off every job counts as valid and nothing is recorded.
    if (!signatureGen.shouldValidateSignatures()) {
      return true;
    }

    boolean valid = false;
    try {
      if (ESqlRenewSignature.SIGNATURE_SHAREDBLOB == sqlRenewSignature) {
        Blob blob = (Blob) signJob.getContent();
        // A null blob passes a null stream, and the stream is closed once validation returns.
        try (InputStream is = blob == null ? null : blob.getBinaryStream()) {
          valid = signatureGen.validateSignature(is, null, signJob.getOldSignature());
        }
      } else {
        valid =
            signatureGen.validateSignature((String) signJob.getContent(), signJob.getOldSignature());
      }

      if (!valid) {
        failed.add(new FailedSignJob(signJob, "Signature is invalid"));
      }
    } catch (GeneralSecurityException e) {
      failed.add(new FailedSignJob(signJob.getId(), signJob.getBranchid(), signJob.getVersionid(),
          sqlRenewSignature.getName(), "Error validating signature: " + e.getMessage()));
    } catch (IOException | SQLException e) {
      LOGGER.error(LogCode.ERR_RENEW, e, "Unable to read content %s for element %d",
          sqlRenewSignature.getName(), signJob.getId());
      failed.add(new FailedSignJob(signJob.getId(), signJob.getBranchid(), signJob.getVersionid(),
          sqlRenewSignature.getName(), "Unable to read content. Cause: " + e.getCause()));
    }
    return valid;
  }

  /**
   * Checked exceptions are wrapped in ServerInternalErrorException, which leaves renewSignature
   * and process uncaught and ends start for all remaining queue entries.
   */
  private static ExamSignature generateSignature(final RenewContext renewContext,
      final SignJob<?> signJob, final ESqlRenewSignature sqlRenewSignature) {
    try {
      if (ESqlRenewSignature.SIGNATURE_SHAREDBLOB == sqlRenewSignature) {
        return renewContext.getSignature((Blob) signJob.getContent());
      }
      return renewContext.getSignature((String) signJob.getContent());
    } catch (GeneralSecurityException | SQLException | IOException e) {
      throw new ServerInternalErrorException("Error generating signature", signJob.toString(), e);
    }
  }

  /**
   * Public so the container proxy can give each write its own transaction. Returns null on success
   * or an error message, with SQLException turned into a message.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  @ExamInterceptors(CreateCurrentEntityManagerInterceptor.class)
  public String writeSignature(final String modelId,
      final SignJob<?> signJob, final ExamSignature sig, final SignatureGenerator gen,
      final Set<Integer> thisLibModules) {
    try {
      return writeSignatureImpl(modelId, signJob, sig, gen, thisLibModules);
    } catch (SQLException e) {
      return "Failed to update the signature: " + e.getMessage();
    }
  }

  private static String writeSignatureImpl(String modelId, final SignJob<?> signJob,
      final ExamSignature sig, final SignatureGenerator gen,
      final Set<Integer> thisLibModules)
      throws SQLException {
    final ESqlRenewSignature sqlRenewSignature = signJob.getSqlRenewSignature();
    final boolean isSharedBlob = sqlRenewSignature == ESqlRenewSignature.SIGNATURE_SHAREDBLOB;
    // The entity manager is looked up by model id because this runs in a fresh transaction on the
    // proxy, not in the caller's context.
    final EntityManager em = Checks.requireNonNull(ExamEntityManagerProvider.getInstance(modelId).getCurrentEntityManager());
    final ConnectionWrapper conn = new ConnectionWrapper(em);
    long id = signJob.getId();
    boolean isItOkNotToUpdate = false;
    String result = null;
    if (isSharedBlob) {
      // first move the attachments and code meta data items to an existing
      // blob with the same content hash, if there is one
      final int blobId = findSharedBlobId(sig.getHash(), conn);
      // 0 from findSharedBlobId means no blob has this hash. If a different blob matches,
      // references are moved to it and the update then targets that blob.
      if (blobId != 0 && id != blobId) {
        result = bendSharedBlobs(conn, signJob.getId(), blobId, false);
        if (result != null)
          return result; // --> ERROR!
        id = blobId;
        // The reused blob may not match the old signature, so a zero-row update is retried below
        // instead of being taken as an error.
        isItOkNotToUpdate = true;
      }
    }

    boolean validateSignatures = gen.shouldValidateSignatures();
    // The update text depends on the database kind and on whether it also matches the old
    // signature.
    final String sql = sqlRenewSignature.getUpdate(DatabaseKindUtil.getDbKind(modelId), validateSignatures);

    try (final PreparedStatement ps = conn.prepareStatement(sql)) {
      final String oldSignature = signJob.getOldSignature();
      int updated = update(ps, signJob, sig, validateSignatures, oldSignature, sqlRenewSignature, id);

      if (isItOkNotToUpdate && validateSignatures && updated == 0) {
        // the reused blob may already carry the new signature,
        // so retry matching against the new signature
        updated =
            update(ps, signJob, sig, validateSignatures, sig.getSignature(), sqlRenewSignature, id);
      }

      // Exactly one row must change. Zero means the row is gone or, when validating, its signature
      // no longer equals the expected one.
      result = updated == 1 ? null : "No row found to write to";
    } catch (NumberFormatException e) {
      result = "Failed to update the signature: " + e.getMessage();
    } finally {
      // Any error returns here, so the lib-module step runs only after a successful signature
      // update.
      if (result != null)
        return result;
    }

    // Applies only when the written blob id is one of the lib-module content ids collected in
    // start. The signature is cast to get its raw content bytes.
    if (isSharedBlob && thisLibModules.contains((int) id)) {
      try {
        final int newId = findOrCreateLibModuleBlob(modelId, ((ExamContentSignature) sig).getContent(), em, conn, gen);
        // Moves only the lib-module attachments and zipped-library code metadata to the re-signed
        // blob.
        result = bendSharedBlobs(conn, id, newId, true);
      } catch (GeneralSecurityException | IOException e) {
        result = "Failed to update the signature of a lib module: " + e.getMessage();
      }
    }

    return result;
  }

  /**
   * Binds parameters in this order: new signature, hash (shared blob only), id, branch and version
   * (versioned only), old signature (validating only). An unversioned shared blob with validation
   * uses four: signature, hash, id, old signature.
   */
  private static int update(PreparedStatement ps, SignJob<?> signJob, ExamSignature sig,
      boolean shouldValidateSignatures, String oldSignature,
      ESqlRenewSignature sqlRenewSignature, long id) throws SQLException {

    final boolean isSharedBlob = sqlRenewSignature == ESqlRenewSignature.SIGNATURE_SHAREDBLOB;

    int i = 1;
    ps.setString(i++, sig.getSignature());
    if (isSharedBlob) {
      ps.setString(i++, sig.getHash());
    }
    ps.setLong(i++, id);
    if (sqlRenewSignature.isVersioned()) {
      ps.setInt(i++, signJob.getBranchid());
      ps.setInt(i++, signJob.getVersionid());
    }
    if (shouldValidateSignatures) {
      ps.setString(i++, oldSignature);
    }
    return ps.executeUpdate();
  }

  private static int findOrCreateLibModuleBlob(
      final String modelId, final byte[] content, final EntityManager em, final ConnectionWrapper conn,
      final SignatureGenerator gen) throws GeneralSecurityException, IOException, SQLException {
    // Sign the module content with the signatures of its Python files replaced
    try (InputStream is = new ByteArrayInputStream(content)) {
      // The module is signed as read through a stream that replaces the signatures of its Python
      // files, and the bytes written to os become the new blob's content.
      final InputStream zipIs = new ZipStreamReplacingSignaturesOfPythonFiles(is,
          gen);
      ByteArrayOutputStream os = new ByteArrayOutputStream(content.length);
      final ExamSignature libModuleSig = gen.generateSignature(zipIs, os);
      // A blob with the same raw hash is reused instead of creating a duplicate.
      final int blobId = findSharedBlobId(libModuleSig.getHash(), conn);
      if (blobId != 0)
        return blobId;

      final byte[] bytes = os.toByteArray();
      final Blob blob = BlobUtil.getBlobOfBytes(em, bytes);
      final int newId = IdGeneratorSharedUtil.generateNextId(modelId, SHARED_BLOB_CLASS, em).intValue();

      final XmSharedReadonlyBlobPO newBlobPO = new XmSharedReadonlyBlobPO();
      newBlobPO.setId(newId);
      newBlobPO.setContent(blob);
      newBlobPO.setContentRawSha1(libModuleSig.getHash());
      newBlobPO.setContentSha1(libModuleSig.getSignature());
      newBlobPO.setContentSize(bytes.length);

      em.persist(newBlobPO);
      // Flushing makes the new row exist before bendSharedBlobs points references at it in the
      // same transaction.
      em.flush();
      return newId;
    }
  }

  /**
   * Returns the ID of the first row with this raw hash, or 0 when none matches.
   */
  private static int findSharedBlobId(final String raw, final ConnectionWrapper conn)
      throws SQLException {
    try (PreparedStatement selectBlobId =
        conn.prepareStatement("select ID from XMSHAREDBLOB where CONTENTRAWSHA1 = ?")) {
      selectBlobId.setString(1, raw);
      ResultSet rs = selectBlobId.executeQuery();
      if (!rs.next())
        return 0;

      return rs.getInt(1);
    }
  }

  private static String bendSharedBlobs(
      final ConnectionWrapper conn, final long oldBlobId, final int newBlobId, final boolean isLibModule) {
    // Nothing to move when there is no target or the target is the same blob.
    if (newBlobId == 0 || oldBlobId == newBlobId)
      return null;

    final StringBuilder updateAttachmentStr =
        new StringBuilder("update XMELMTATTACHMENT set CONTENTID = ? where CONTENTID = ?");
    final StringBuilder updateCodeMetaStr =
        new StringBuilder("update XMGENCODEMETA set FILECONTENTID = ? where FILECONTENTID = ?");

    // For lib modules, only lib-module attachments and zipped-library code metadata are moved;
    // other references keep the old blob.
    if (isLibModule) {
      updateAttachmentStr.append(" and ATTACHTYPE=");
      updateAttachmentStr.append(XmAttachmentKind.LIB_MODULE.getValue());

      updateCodeMetaStr.append(" and CODEKIND='");
      updateCodeMetaStr.append(XmCodeMetaKind.ZIPPED_LIBRARY.getLiteral());
      updateCodeMetaStr.append('\'');
    }

    try (final PreparedStatement updateAttachment =
        conn.prepareStatement(updateAttachmentStr.toString())) {
      try (final PreparedStatement updateCodeMeta =
          conn.prepareStatement(updateCodeMetaStr.toString())) {
        updateAttachment.setInt(1, newBlobId);
        updateAttachment.setLong(2, oldBlobId);
        // Both updates run and their row counts are ignored, so matching no rows is not an error.
        updateAttachment.executeUpdate();
        updateCodeMeta.setInt(1, newBlobId);
        updateCodeMeta.setLong(2, oldBlobId);
        updateCodeMeta.executeUpdate();
      }
    } catch (SQLException e) {
      return "Failed to update the signature: " + e.getMessage();
    }
    return null;
  }


  /**
   * Strings are returned unchanged, numbers as decimal text, and CLOBs read in full. Any other
   * value, including null, yields an empty string.
   */
  private static String getClobOrStringAsString(Object object, String elementName, long id)
      throws SQLException {
    if (object instanceof String) {
      return (String) object;
    }
    if (object instanceof Number) {
      // numeric columns are returned as their decimal string
      return Long.toString(((Number) object).longValue());
    }
    if (!(object instanceof Clob))
      return "";

    Clob clob = (Clob) object;
    long length = clob.length();
    // The int cast changes any length above Integer.MAX_VALUE, for example 3000000000 becomes
    // negative, so such CLOBs are rejected.
    if ((int) length != length) {
      throw new ServerInternalErrorException("Failed to update the signature for a huge CLOB > 2GB",
          elementName + " " + IdUtil.asXML(id), null);
    }
    // CLOB positions start at 1, so this reads the whole value.
    return clob.getSubString(1, (int) length);
  }
}
