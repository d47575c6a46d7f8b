package de.vw.exam.server.data.core.base;

import de.vw.exam.server.common.em.ExamEntityManagerProvider;

import org.hibernate.cfg.AvailableSettings;

public final class DatabaseKindUtil {

	private DatabaseKindUtil() {
	}

	/**
	 * The kind of the model's database, read from its JDBC URL.
	 */
	public static DatabaseKind getDbKind(final String modelId) {
		final Object url = ExamEntityManagerProvider.getInstance(modelId).getEntityManagerFactory().getProperties()
				.get(AvailableSettings.URL);
		// A missing URL becomes the string "null" and so reads as H2. Only URLs starting with
		// jdbc:oracle: count as Oracle.
		return String.valueOf(url).startsWith("jdbc:oracle:") ? DatabaseKind.ORACLE : DatabaseKind.H2;
	}

}
