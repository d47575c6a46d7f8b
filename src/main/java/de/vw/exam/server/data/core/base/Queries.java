package de.vw.exam.server.data.core.base;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public final class Queries {

	private static final String COMMENT_HINT = "org.hibernate.comment";

	private Queries() {
	}

	/**
	 * Creates a native query that carries its name as comment.
	 */
	public static Query createNativeQuery(final EntityManager em, final String sql, final String name) {
		// The name only appears in the SQL when Hibernate is set to write SQL comments.
		return em.createNativeQuery(sql).setHint(COMMENT_HINT, name);
	}

}
