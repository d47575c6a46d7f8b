/*
 * Renews stored signatures for a list of models in the background, one model at a time. The public
 * entry claims a static flag so that only one run exists at a time, then passes the ids to an
 * asynchronous container call made through the bean's own business object. For each model it finds
 * the ESqlRenewSignature kinds not yet recorded as done. It hands them in one queue to two
 * SignatureRewriter calls and polls both futures. It then records the resulting state and clears
 * the model cache in a separate transactional call.
 */
package de.vw.exam.server.mbean.renewsign;

import static de.vw.exam.server.mbean.renewsign.RenewSignatureState.ERROR;
import static de.vw.exam.server.mbean.renewsign.RenewSignatureState.FAILED;
import static de.vw.exam.server.mbean.renewsign.RenewSignatureState.FINISHED;
import static de.vw.exam.server.mbean.renewsign.RenewSignatureState.IS_RUNNING;
import static javax.ejb.TransactionAttributeType.NEVER;
import static javax.ejb.TransactionAttributeType.NOT_SUPPORTED;
import static javax.ejb.TransactionAttributeType.REQUIRED;
import static org.eclipse.jdt.annotation.Checks.requireNonNull;

import de.vw.exam.server.bo.modelling.modelapi.api.local.ModelAPILocal;
import de.vw.exam.server.data.design.signature.SignatureGenerator;
import de.vw.exam.server.mbean.renewsign.util.LogCode;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.log.ExamLogger;

import java.util.Collection;
import java.util.EnumSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Resource;
import javax.ejb.Asynchronous;
import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;

@Stateless
@LocalBean
public class RenewSignatureManager {

	private static final ExamLogger LOGGER = ExamLogger.getLogger(RenewSignatureManager.class);

	/**
	 * Static, so every pooled instance of this stateless bean shares it.
	 */
	private static final AtomicBoolean isRunning = new AtomicBoolean();

	@EJB(lookup = "java:global/exam/ModelAPILocal")
	private ModelAPILocal modelAPI;

	@EJB
	private SignatureRewriter signatureRewriter;

	@EJB
	private XmSchemaPOAccessor schemaPOAccessor;

	@Resource
	private SessionContext sctx;


	private SignatureRewriter signatureRewriter() {
		return requireNonNull(signatureRewriter);
	}


	private XmSchemaPOAccessor schemaPOAccessor() {
		return requireNonNull(schemaPOAccessor);
	}


	private SessionContext sctx() {
		return requireNonNull(sctx);
	}


	/**
	 * Starts the asynchronous signature renewal for the given models outside of a transaction.
	 */
	@TransactionAttribute(NEVER)
	public void startSignatureGeneration(Collection<String> modelIds, boolean forceValidate) {
		// Only the caller that flips the flag from false to true goes on; a concurrent second call
		// fails here.
		if (!isRunning.compareAndSet(false, true)) {
			throw new IllegalStateException("Renewing the signatures is already running");
		}
		try {
			// Runs before the job is queued, so any exception it throws lands in the catch below,
			// which resets the flag.
			SignatureGenerator.getDefault();
			// Calling through the container proxy rather than this makes @Asynchronous and
			// NOT_SUPPORTED take effect; a direct call would run the whole job on the caller's
			// thread.
			RenewSignatureManager thisEjb = sctx().getBusinessObject(getClass()); // get business intf
			thisEjb.startSignatureGenerationJob(modelIds, forceValidate);
		}
		catch (Exception e) {
			isRunning.set(false);
			throw new IllegalStateException("Initializing signature generation failed", e);
		}
	}


	@TransactionAttribute(NOT_SUPPORTED)
	@Asynchronous
	public void startSignatureGenerationJob(Collection<String> modelIds, boolean forceValidate) {
		try {
			isRunning.set(true);
			for (final String modelId : modelIds) {
				startSignatureGenerationJob(modelId, forceValidate);
			}
		}
		finally {
			// Releases the flag after the last model, also when a model throws.
			isRunning.set(false);
		}
	}


	private void startSignatureGenerationJob(String modelId, boolean forceValidate) {
		// get remaining signatures
		final EnumSet<ESqlRenewSignature> sqlRenewSignatures = getRemainingSqlRenewSignatures(modelId);
		final int size = sqlRenewSignatures.size();
		// An empty set means every kind is already recorded as done, so the model's state is left
		// untouched.
		if (size == 0) {
			LOGGER.info(LogCode.INFO_RENEW_TELL_STATE, "Skip renewing signatures for Model %s", modelId);
			return;
		}

		LOGGER.info(LogCode.INFO_RENEW_TELL_STATE, "Start renewing signatures for Model %s", modelId);
		schemaPOAccessor().setSignatureGenerationState(modelId, IS_RUNNING);
		// prepare sqlRenewSignature queue
		final BlockingQueue<ESqlRenewSignature> queue = new ArrayBlockingQueue<>(size);
		queue.addAll(sqlRenewSignatures);

		final Future<Void> future1 = signatureRewriter().start(modelId, queue, forceValidate);
		final Future<Void> future2 = signatureRewriter().start(modelId, queue, forceValidate);

		try {
			waitFor(future1, future2);

			schemaPOAccessor().setSignatureGenerationStateIfHasFailedElements(modelId, ERROR, FINISHED);

			// clear model caches
			final RenewSignatureManager thisEjb = sctx().getBusinessObject(getClass());
			thisEjb.clearCaches(modelId);

			LOGGER.info(LogCode.INFO_RENEW_TELL_STATE, "Finished renewing signatures for Model %s", modelId);
		}
		catch (final Exception e) {
			// Stops whichever rewriter is still running; cancel has no effect on an already
			// finished future.
			future1.cancel(true);
			future2.cancel(true);

			LOGGER.error(LogCode.ERR_RENEW, e, "Renewing signatures failed for Model %s", modelId);
			schemaPOAccessor().setSignatureGenerationState(modelId, FAILED);
		}
	}


	/**
	 * Polls every two seconds until both futures are done; get() on a finished future rethrows its
	 * failure as ExecutionException, which ends the wait early.
	 */
	private static void waitFor(Future<Void> future1, Future<Void> future2) throws InterruptedException, ExecutionException {
		while (!future1.isDone() || !future2.isDone()) {
			Thread.sleep(2000);
			if (future1.isDone()) {
				future1.get();
			}
			if (future2.isDone()) {
				future2.get();
			}
		}
	}


	@TransactionAttribute(REQUIRED)
	@ExamInterceptors(CreateCurrentEntityManagerInterceptor.class)
	public void clearCaches(String modelId) {
		requireNonNull(modelAPI).clearCache(modelId);
	}


	private EnumSet<ESqlRenewSignature> getRemainingSqlRenewSignatures(final String modelId) {
		// Starts from every kind and removes those recorded as done, so a rerun resumes: if two
		// kinds are done, only the rest are queued.
		final EnumSet<ESqlRenewSignature> sqlRenewSignatures = EnumSet.allOf(ESqlRenewSignature.class);
		final String[] done = schemaPOAccessor().getSignatureGenerationDone(modelId);
		for (final String name : done) {
			sqlRenewSignatures.remove(ESqlRenewSignature.getByFullName(name));
		}
		return sqlRenewSignatures;
	}

}
