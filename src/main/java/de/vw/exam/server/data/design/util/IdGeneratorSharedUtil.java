package de.vw.exam.server.data.design.util;

import javax.persistence.EntityManager;

public final class IdGeneratorSharedUtil {

	private IdGeneratorSharedUtil() {
	}

	/**
	 * The next free id of the entity's table in the model.
	 */
	public static Long generateNextId(final String modelId, final Class<?> entityClass, final EntityManager em) {
		final Number max = em.createQuery("select coalesce(max(e.id), 0) from " + entityClass.getSimpleName() + " e",
				Number.class).getSingleResult();
		return Long.valueOf(max.longValue() + 1);
	}

}
