/*
 * Stores and reads the progress of a signature-renewal job as named entries inside the schema
 * parameters of the model API's current XmSchemaPO. Each public method looks up the schema, reads
 * its SchemaParametersSO, and reads or edits the entries for state, change time, completed
 * milestones and failed elements; methods that change data write the parameters back.
 * Container-managed locks let reads run together while writes run alone, and each method runs in
 * its own new transaction. Lists are kept as one semicolon-joined string. Setters throw
 * IllegalStateException when no schema exists, while readers and removers return a message or an
 * empty array, or do nothing.
 */
package de.vw.exam.server.mbean.renewsign;

import de.vw.exam.server.bo.modelling.modelapi.api.local.ModelAPILocal;
import de.vw.exam.server.data.design.po.structure.XmSchemaPO;
import de.vw.exam.server.data.design.so.NameValueSO;
import de.vw.exam.server.data.design.so.SerializedDataMeta;
import de.vw.exam.server.data.design.so.schema.SchemaParametersSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.shared.common.constants.Empty;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.eclipse.jdt.annotation.Checks;

/**
 * The accessor reads/writes to the SchemaParametersSO of a specified model. These values contain information about the progress
 * of the sign generation job.
 */
@Singleton
@LocalBean
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
@ExamInterceptors(CreateCurrentEntityManagerInterceptor.class)
public class XmSchemaPOAccessor {
  /**
   * Separates entries in the done and failed lists; fields inside a failed entry use commas
   * instead, so the cause text has semicolons stripped before it is stored.
   */
  private static final String ENTRY_SEPARATOR = ";";

  /* All completed milestones are appended to the SchemaParametersSO with the RENEW_SIGNATURE_DONE key, while all failed
     sign jobs are appended with the RENEW_SIGNATURE_FAILED key.
  */
  private static final String RENEW_SIGNATURE_STATE = "RenewSignatureState";
  private static final String RENEW_SIGNATURE_STATE_CHANGEDATE = "RenewSignatureStateChangeDate";
  private static final String RENEW_SIGNATURE_DONE = "RenewSignatureDone";
  private static final String RENEW_SIGNATURE_FAILED = "RenewSignatureFailed";

  /**
   * Names of every entry cleared by resetGenerationState; removeFailedElements clears only the
   * failed list.
   */
  private static final Set<String> PARAM_NAMES =
      new HashSet<>(Arrays.asList(RENEW_SIGNATURE_DONE, RENEW_SIGNATURE_STATE_CHANGEDATE, RENEW_SIGNATURE_STATE,
                                  RENEW_SIGNATURE_FAILED));

  @EJB(lookup = "java:global/exam/ModelAPILocal")
  private ModelAPILocal modelAPI;

  /**
   * Formats the stored change time, which is kept as epoch milliseconds in text form.
   */
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

  @Lock(LockType.READ)
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public String getSignatureGenerationState(final String modelId) {
    // The schema comes from the model API's current schema; modelId only appears in the returned
    // message.
    final XmSchemaPO schemaPO = getSchemaPOOrNull();
    if (schemaPO == null) {
      return "Model " + modelId + " contains no XmSchemaPO";
    }
    final SchemaParametersSO so = SOGetterSetter.getSchemaParametersSO(schemaPO);
    // If no state entry exists yet, getNameValueSO adds a new one to these parameters, but this
    // method never calls setSchemaParametersSO.
    final NameValueSO nvState = getNameValueSO(so, RENEW_SIGNATURE_STATE);
    final StringBuilder sb = new StringBuilder(30);
    final String value = nvState.getValue();
    // The persisted text is mapped back to the enum, whose description starts the result.
    final RenewSignatureState state = RenewSignatureState.getByPersistent(value);
    sb.append(state.getDescription());

    final NameValueSO nvChangeDate = getNameValueSO(so, RENEW_SIGNATURE_STATE_CHANGEDATE);
    // The time is added only when a change time was stored and the state is not NOT_RUNNING,
    // giving "<description> at dd-MM-yyyy HH:mm:ss".
    if (!nvChangeDate.getValue().isEmpty() && state != RenewSignatureState.NOT_RUNNING) {
      sb.append(" at ").append(DATE_FORMAT.format(new Date(Long.parseLong(nvChangeDate.getValue()))));
    }
    return sb.toString();
  }

  @Lock(LockType.WRITE)
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void setSignatureGenerationState(final String modelId, final RenewSignatureState state) {
    // Throws IllegalStateException when there is no schema, unlike the reading methods.
    final XmSchemaPO schemaPO = getSchemaPO(modelId);

    final SchemaParametersSO so = SOGetterSetter.getSchemaParametersSO(schemaPO);
    final NameValueSO nvState = getNameValueSO(so, RENEW_SIGNATURE_STATE);
    nvState.setValue(state.getPersistent());
    final NameValueSO nvChangeDate = getNameValueSO(so, RENEW_SIGNATURE_STATE_CHANGEDATE);
    // Every state change also records the current time in epoch milliseconds, which
    // getSignatureGenerationState formats.
    nvChangeDate.setValue(String.valueOf(System.currentTimeMillis()));
    SOGetterSetter.setSchemaParametersSO(schemaPO, so);
  }

  /**
   * Sets the bad state if there are failed elements, otherwise the good state.
   */
  @Lock(LockType.WRITE)
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void setSignatureGenerationStateIfHasFailedElements(final String modelId, final RenewSignatureState badState,
                                                             final RenewSignatureState goodState) {
    final XmSchemaPO schemaPO = getSchemaPO(modelId);

    final SchemaParametersSO so = SOGetterSetter.getSchemaParametersSO(schemaPO);

    final NameValueSO nvFailed = getNameValueSO(so, RENEW_SIGNATURE_FAILED);
    // Any non-empty failed list selects badState, including entries left from earlier runs until
    // removeFailedElements or resetGenerationState clears them.
    final boolean hasFailed = !nvFailed.getValue().isEmpty();
    final RenewSignatureState state = hasFailed ? badState : goodState;

    final NameValueSO nvState = getNameValueSO(so, RENEW_SIGNATURE_STATE);
    nvState.setValue(state.getPersistent());

    final NameValueSO nvChangeDate = getNameValueSO(so, RENEW_SIGNATURE_STATE_CHANGEDATE);
    nvChangeDate.setValue(String.valueOf(System.currentTimeMillis()));

    SOGetterSetter.setSchemaParametersSO(schemaPO, so);
  }

  /**
   * Adds the name of the given renew signature to the existing milestones and appends the new failed elements.
   */
  @Lock(LockType.WRITE)
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void setSignatureGenerationMilestone(final String modelId, final ESqlRenewSignature sqlRenewSignature,
                                              final Collection<FailedSignJob> newFailed) {
    final XmSchemaPO schemaPO = getSchemaPO(modelId);

    final SchemaParametersSO so = SOGetterSetter.getSchemaParametersSO(schemaPO);

    final NameValueSO nvDone = getNameValueSO(so, RENEW_SIGNATURE_DONE);
    final String valueDone = nvDone.getValue();
    // The done list grows by one name per call, with a semicolon only after an existing name, so
    // "A" and then "B" gives "A;B"; duplicate names are kept.
    final StringBuilder sbDone = new StringBuilder(valueDone.length() + 20);
    if (!valueDone.isEmpty()) {
      sbDone.append(valueDone).append(ENTRY_SEPARATOR);
    }
    sbDone.append(sqlRenewSignature.getName());
    nvDone.setValue(sbDone.toString());

    // store the previous failed, plus the new failed in sorted order:
    if (!newFailed.isEmpty()) {
      final NameValueSO nvFailed = getNameValueSO(so, RENEW_SIGNATURE_FAILED);
      final StringBuilder sbFailed = new StringBuilder(nvFailed.getValue().length() + newFailed.size() * 60);
      sbFailed.append(nvFailed.getValue());
      // Only the new jobs are sorted, by FailedSignJob's natural order, and they are appended
      // after the old entries, so ordering holds within each call.
      FailedSignJob[] sorted = newFailed.toArray(new FailedSignJob[newFailed.size()]);
      Arrays.sort(sorted);
      for (FailedSignJob failed : sorted) {
        // The separator is skipped only when the list is still empty, so no leading semicolon
        // appears.
        if (sbFailed.length() > 0) {
          sbFailed.append(ENTRY_SEPARATOR);
        }
        sbFailed.append(failed.getId());
        // Entry format is id[,b=branch,v=version],rowName,cause; a versioned id 42 on branch 3,
        // version 7, row "R1" gives "42,b=3,v=7,R1,cause".
        if (failed.isVersioned()) {
          sbFailed.append(",b=").append(failed.getBranchid()).append(",v=").append(failed.getVersionid());
        }
        // remove the separators from the cause to ensure a valid format:
        final String cause = failed.getCause().replaceAll(ENTRY_SEPARATOR, "");
        sbFailed.append(",").append(failed.getRowName()).append(",").append(cause);
      }
      nvFailed.setValue(sbFailed.toString());
    }

    SOGetterSetter.setSchemaParametersSO(schemaPO, so);
  }

  @Lock(LockType.READ)
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public String[] getSignatureGenerationDone(final String modelId) {
    final XmSchemaPO schemaPO = getSchemaPOOrNull();
    if (schemaPO == null) {
      return Empty.NO_STRING;
    }
    // Returns milestone names in the order they were appended.
    return getSplittedValue(RENEW_SIGNATURE_DONE, schemaPO);
  }

  @Lock(LockType.READ)
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public String[] getFailedElements(final String modelId) {
    final XmSchemaPO schemaPO = getSchemaPOOrNull();
    if (schemaPO == null) {
      return Empty.NO_STRING;
    }
    // Duplicates are dropped through the set and the rest sorted as strings, so "10,..." comes
    // before "9,...".
    final Set<String> set = new HashSet<>(Arrays.asList(getSplittedValue(RENEW_SIGNATURE_FAILED, schemaPO)));
    final String[] array = set.toArray(new String[set.size()]);
    Arrays.sort(array);
    return array;
  }

  @Lock(LockType.WRITE)
@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void removeFailedElements(final String modelId) {
    final XmSchemaPO schemaPO = getSchemaPOOrNull();
    if (schemaPO != null) {
      // Removes the failed entry itself rather than emptying it; a later lookup creates it again.
      removeNameValueSO(Collections.singleton(RENEW_SIGNATURE_FAILED), schemaPO);
    }
  }

  @Lock(LockType.WRITE)
@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void removeFailedElement(final String modelId, final long elementId) {
    final XmSchemaPO schemaPO = getSchemaPOOrNull();
    if (schemaPO == null) {
      return;
    }

    final SchemaParametersSO so = SOGetterSetter.getSchemaParametersSO(schemaPO);
    final NameValueSO failedSO = getNameValueSO(so, RENEW_SIGNATURE_FAILED);

    // Prefixing a separator lets the key ";id," match the first entry too, and the trailing comma
    // keeps id 2 from matching "12,..." or "2x".
    final String value = ENTRY_SEPARATOR + failedSO.getValue();
    final String key = ENTRY_SEPARATOR + String.valueOf(elementId) + ",";
    // start is the index of the separator before the entry, and 0 for the first entry.
    final int start = value.indexOf(key);
    if (start < 0) {
      // An id absent from the failed list throws IllegalStateException rather than being ignored.
      throw new IllegalStateException("Failed element with id " + elementId + " not found!");
    }
    // Searching from start + 1 skips the entry's own leading separator; end is the next separator,
    // or -1 when the entry is last.
    final int end = value.indexOf(ENTRY_SEPARATOR, start + 1);

    final String newValue;
    // With value ";1,a,x;2,b,y", id 1 gives start 0 and end 6, keeping "2,b,y"; id 2 gives start 6
    // and end -1, keeping substring(1, 6) = "1,a,x".
    if (start <= 0) { // the entry is the first one
      if (end < 0) { // the only entry was removed
        newValue = "";
      } else { // remove the first entry
        newValue = value.substring(end + 1);
      }
    } else if (end < 0) { // remove the trailing entry
      newValue = value.substring(1, start);
    } else { // remove the entry in the middle
      // The middle case keeps the separator at end, so the neighbours stay joined by exactly one
      // semicolon.
      newValue = value.substring(1, start) + value.substring(end);
    }
    failedSO.setValue(newValue);
    SOGetterSetter.setSchemaParametersSO(schemaPO, so);
  }

  @Lock(LockType.WRITE)
@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void resetGenerationState(final String modelId) {
    final XmSchemaPO schemaPO = getSchemaPOOrNull();
    if (schemaPO != null) {
      // Removes the state, change time, done and failed entries together.
      removeNameValueSO(PARAM_NAMES, schemaPO);
    }
  }

  @Lock(LockType.WRITE)
@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void cleanupStateAfterRestart(final String modelId) {
    final XmSchemaPO schemaPO = getSchemaPOOrNull();
    if (schemaPO == null) {
      return;
    }

    final SchemaParametersSO so = SOGetterSetter.getSchemaParametersSO(schemaPO);
    final NameValueSO nvState = getNameValueSO(so, RENEW_SIGNATURE_STATE);
    final RenewSignatureState state = RenewSignatureState.getByPersistent(nvState.getValue());
    // Only IS_RUNNING is changed to NOT_RUNNING; the change time stays, and
    // getSignatureGenerationState omits it for NOT_RUNNING.
    if (state == RenewSignatureState.IS_RUNNING) {
      nvState.setValue(RenewSignatureState.NOT_RUNNING.getPersistent());
      SOGetterSetter.setSchemaParametersSO(schemaPO, so);
    }
  }

  /**
   * Retrieves the {@link NameValueSO} with the given name from the parameters of the {@link SchemaParametersSO}. If it does not
   * exist, it is created and returned.
   */
  private static NameValueSO getNameValueSO(final SchemaParametersSO so, final String name) {
    // Returns the first entry whose name equals the given name exactly, case included.
    for (final NameValueSO nameValueSO : so.getParameters()) {
      if (nameValueSO.getName().equals(name)) {
        return nameValueSO;
      }
    }
    // The new entry is added to the parameter list so later lookups in the same call find it; it
    // is stored only if the caller writes the parameters back.
    final NameValueSO nameValueSO = SerializedDataMeta.FACTORY.createNameValueSO();
    nameValueSO.setName(name);
    so.getParameters().add(nameValueSO);
    return nameValueSO;
  }

  private static String[] getSplittedValue(final String name, final XmSchemaPO schemaPO) {
    final SchemaParametersSO so = SOGetterSetter.getSchemaParametersSO(schemaPO);
    final NameValueSO nameValueSO = getNameValueSO(so, name);

    // An empty value yields an empty array rather than the one-element array holding "" that split
    // would return.
    if (nameValueSO.getValue().isEmpty()) {
      return Empty.NO_STRING;
    }
    return nameValueSO.getValue().split(ENTRY_SEPARATOR);
  }

  private static void removeNameValueSO(final Set<String> names, final XmSchemaPO schemaPO) {
    final SchemaParametersSO so = SOGetterSetter.getSchemaParametersSO(schemaPO);
    Iterator<NameValueSO> iterator = so.getParameters().iterator();
    while (iterator.hasNext()) {
      final NameValueSO nameValueSO = iterator.next();
      // Iterator.remove lets entries be dropped during the loop; each entry whose name is in names
      // is removed, duplicates included.
      if (names.contains(nameValueSO.getName())) {
        iterator.remove();
      }
    }
    SOGetterSetter.setSchemaParametersSO(schemaPO, so);
  }

  private XmSchemaPO getSchemaPOOrNull() {
    // Checks.requireNonNull fails when the injected model API is missing; a null schema is passed
    // on for callers to handle.
    return Checks.requireNonNull(modelAPI).getSchema();
  }

  private XmSchemaPO getSchemaPO(final String modelId) {
    final XmSchemaPO schemaPO = getSchemaPOOrNull();
    // Setters use this so a missing schema stops them with an exception naming the model id.
    if (schemaPO == null) {
      throw new IllegalStateException("Model " + modelId + " contains no XmSchemaPO");
    }
    return schemaPO;
  }

}
