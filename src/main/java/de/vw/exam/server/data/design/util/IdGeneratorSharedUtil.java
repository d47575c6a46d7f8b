package de.vw.exam.server.data.design.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;

public final class IdGeneratorSharedUtil {

	private static final Map<String, Long> LAST_IDS = new ConcurrentHashMap<>();

	private IdGeneratorSharedUtil() {
	}

	/**
	 * The next free id of the entity's table in the model, above the ids handed out before, whose rows may not be
	 * committed yet.
	 */
	public static Long generateNextId(final String modelId, final Class<?> entityClass, final EntityManager em) {
		// The next id is the higher of max id + 1 and last handed-out id + 1. Example: with max 10
		// and last 12, the result is 13. Counters are kept per model and class.
		final Number max = em.createQuery("select coalesce(max(e.id), 0) from " + entityClass.getSimpleName() + " e",
				Number.class).getSingleResult();
		return LAST_IDS.merge(modelId + ':' + entityClass.getName(), Long.valueOf(max.longValue() + 1),
				(last, next) -> Long.valueOf(Math.max(last.longValue() + 1, next.longValue())));
	}

}
