/*
 * Singleton startup EJB that serves the signature renewal operations over JMX. At construction it
 * registers itself under the name RenewSignature and clears leftover state for every model; at
 * destruction it unregisters. The start operations pass model ids to RenewSignatureManager, while
 * state queries, resets and failed-element handling go to XmSchemaPOAccessor. Each operation
 * catches RuntimeException and rethrows the exception returned by logException.
 */
package de.vw.exam.server.mbean.renewsign;

import de.vw.exam.server.data.design.so.PackageInitializer;
import de.vw.exam.server.mbean.renewsign.util.LogCode;
import de.vw.exam.server.shared.common.MBeanUtil;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.em.EntityManagerFactoryInitializerLocal;
import de.vw.exam.server.shared.common.log.ExamLogger;

import java.util.Collection;
import java.util.Collections;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Singleton;
import javax.ejb.Startup;

import org.eclipse.jdt.annotation.Checks;

/**
 * Managed JMX Bean to start and report the status of the signature
 * renewal service.
 * 
 * Beware: Simply implementing an interface does not automatically register a
 * JMX Bean. It must be registered with <code>{@link javax.management.MBeanServer#registerMBean(Object, javax.management.ObjectName)}</code>.
 */
@Singleton
@Startup
@LocalBean
@ExamInterceptors(CreateCurrentEntityManagerInterceptor.class)
public class RenewSignatureAdmin implements RenewSignatureAdminMXBean {
	static {
		// Runs once, when the class is loaded and before any instance exists.
		PackageInitializer.init();
	}
	private final static ExamLogger LOGGER = ExamLogger.getLogger(RenewSignatureAdmin.class);

	private static final String MBEAN_NAME = "RenewSignature";

	@EJB(lookup = "java:global/exam/EntityManagerFactoryInitializerLocal")
	private EntityManagerFactoryInitializerLocal entityManagerFactoryInitializer;
	@EJB
	private RenewSignatureManager renewSignatureManager;
	@EJB
	private XmSchemaPOAccessor schemaPOAccessor;

	private final String name = getClass().getSimpleName();

	/**
	 * The three accessors throw when an injected reference is null, rather than let a null reach
	 * the delegate call.
	 */
	private XmSchemaPOAccessor schemaPOAccessor() {
		return Checks.requireNonNull(this.schemaPOAccessor);
	}

	private EntityManagerFactoryInitializerLocal emFactoryInitializer() {
		return Checks.requireNonNull(this.entityManagerFactoryInitializer);
	}

	private RenewSignatureManager renewSignatureManager() {
		return Checks.requireNonNull(this.renewSignatureManager);
	}

	@PostConstruct
	public void registerInJMX() {
		LOGGER.info(LogCode.INFO_RENEW_REGISTER, "Registering %s at MBeanServer for JMX access.", this.name);
		MBeanUtil.registerMBean(this, MBEAN_NAME);

		// Leftover state is cleaned one model at a time, and an exception is only logged, so a
		// failing model does not stop cleanup of the others.
		Collection<String> modelIds = emFactoryInitializer().getAllModelIDs();
		for (String modelId : modelIds) {
			try {
				schemaPOAccessor().cleanupStateAfterRestart(modelId);
			} catch (Exception e) {
				e.getClass(); // only marks the exception as used
				LOGGER.warn(LogCode.WARN_RENEW, "Unable to cleanup state for Model " + modelId);
			}
		}
	}

	@PreDestroy
	public void unregisterFromJMX() {
		LOGGER.info(LogCode.INFO_RENEW_UNREGISTER, "Unregistering %s at MBeanServer from JMX access.", this.name);
		MBeanUtil.unregisterMBean(MBEAN_NAME);
	}

	@Override
	public void startSignatureGeneration() {
		try {
			final Collection<String> allModelIDs = emFactoryInitializer().getAllModelIDs();
			// Starts every known model without forced validation.
			renewSignatureManager().startSignatureGeneration(allModelIDs, false);
		} catch (RuntimeException e) {
			throw logException(LogCode.ERR_RENEW_START_GENERATE, e, "Could not start signature generation");
		}
	}

	@Override
	public void startSignatureGenerationFor(String modelId, boolean forceValidate) {
		try {
			renewSignatureManager().startSignatureGeneration(Collections.singleton(modelId), forceValidate);
		} catch (RuntimeException e) {
			throw logException(LogCode.ERR_RENEW_START_GENERATE, e, "Could not start signature generation");
		}
	}

	@Override
	public String[] getSignatureGenerationState() {
		try {
			// Each entry reads "modelId: state", in the iteration order of the model id
			// collection.
			Collection<String> modelIds = emFactoryInitializer().getAllModelIDs();
			String[] states = new String[modelIds.size()];
			int index = 0;
			for (String modelId : modelIds) {
				states[index++] = modelId + ": " + schemaPOAccessor().getSignatureGenerationState(modelId);
			}
			return states;
		} catch (RuntimeException e) {
			throw logException(LogCode.ERR_RENEW_STATE, e, "Could not get signature generation state");
		}
	}

	@Override
	public void resetAllSignatureGenerationStates() {
		// Resets models one after another; the first model that fails throws, and the models after
		// it are not reset.
		Collection<String> modelIds = emFactoryInitializer().getAllModelIDs();
		for (String modelId : modelIds)
			resetSignatureGenerationState(modelId);
	}

	@Override
	public void resetSignatureGenerationState(String modelId) {
		try {
			schemaPOAccessor().resetGenerationState(modelId);
		} catch (RuntimeException e) {
			throw logException(LogCode.ERR_RENEW_RESET_STATE, e, "Could not reset signature generation state");
		}
	}

	@Override
	public String[] getFailedElements(String modelId) {
		try {
			return schemaPOAccessor().getFailedElements(modelId);
		} catch (RuntimeException e) {
			throw logException(LogCode.ERR_RENEW_GET_FAILED_ELEMENTS, e, "Could not get failed elements");
		}
	}

	@Override
	public void removeFailedElement(String modelId, long elementId) {
		try {
			schemaPOAccessor().removeFailedElement(modelId, elementId);
		} catch (RuntimeException e) {
			throw logException(LogCode.ERR_RENEW_REMOVE_FAILED_ELEMENTS, e, "Could not remove failed element");
		}
	}

	@Override
	public void removeAllFailedElements(String modelId) {
		try {
			schemaPOAccessor().removeFailedElements(modelId);
		} catch (RuntimeException e) {
			throw logException(LogCode.ERR_RENEW_REMOVE_FAILED_ELEMENTS, e, "Could not remove failed elements");
		}
	}

	@SuppressWarnings("resource")
	private RuntimeException logException(LogCode code, RuntimeException e, final String msg) {
		// Returns the exception rather than throwing it, so each caller writes throw and the
		// compiler sees that the method ends there.
		return MBeanUtil.logAndCreateJMXRuntimeException(code, getClass(), e, msg);
	}
}
