package de.vw.exam.server.common.em;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

/**
 * Holds the entity manager factory of each model and the calling thread's current entity manager.
 */
public final class ExamEntityManagerProvider {

	/**
	 * One provider per model id. register replaces any earlier provider for the same id, and
	 * lookups may run concurrently.
	 */
	private static final Map<String, ExamEntityManagerProvider> INSTANCES = new ConcurrentHashMap<>();

	/**
	 * Each thread sees only its own entity manager. Whoever sets one must later restore the
	 * previous value, which setCurrentEntityManager returns for that purpose.
	 */
	private static final ThreadLocal<EntityManager> CURRENT = new ThreadLocal<>();

	private final EntityManagerFactory factory;

	private ExamEntityManagerProvider(final EntityManagerFactory factory) {
		this.factory = factory;
	}

	public static void register(final String modelId, final EntityManagerFactory factory) {
		INSTANCES.put(modelId, new ExamEntityManagerProvider(factory));
	}

	public static ExamEntityManagerProvider getInstance(final String modelId) {
		final ExamEntityManagerProvider provider = INSTANCES.get(modelId);
		if (provider == null) {
			throw new IllegalArgumentException("Unknown model " + modelId);
		}
		return provider;
	}

	public EntityManagerFactory getEntityManagerFactory() {
		return this.factory;
	}

	/**
	 * The calling thread's current entity manager, or null.
	 */
	public static EntityManager getCurrentEntityManager() {
		return CURRENT.get();
	}

	/**
	 * Makes the given entity manager the calling thread's current one and returns the previous one.
	 */
	public static EntityManager setCurrentEntityManager(final EntityManager em) {
		final EntityManager previous = CURRENT.get();
		CURRENT.set(em);
		return previous;
	}

}
