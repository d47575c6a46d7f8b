/*
 * At startup, splits exam.models on commas, drops blank ids and registers one Hibernate session
 * factory per id with ExamEntityManagerProvider. Each factory maps XmSchemaPO and
 * XmSharedReadonlyBlobPO and creates its tables from the schema.sql script. At shutdown it closes
 * those factories, and getAllModelIDs exposes the parsed ids.
 */
package de.vw.exam.server.shared.common.em;

import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.design.po.structure.XmSchemaPO;
import de.vw.exam.server.data.design.po.structure.XmSharedReadonlyBlobPO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.Singleton;

import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;

/**
 * Builds the entity manager factory of each model of the setting exam.models, on the database that exam.db.url
 * names, and applies the schema to it.
 */
@Singleton(name = "EntityManagerFactoryInitializerLocal")
public class EntityManagerFactoryInitializer implements EntityManagerFactoryInitializerLocal {

	/**
	 * %s receives the model id, so model a gets jdbc:h2:mem:a;DB_CLOSE_DELAY=-1, an in-memory H2
	 * database kept open while the JVM runs.
	 */
	private static final String DEFAULT_URL = "jdbc:h2:mem:%s;DB_CLOSE_DELAY=-1";

	private final List<String> modelIds = new ArrayList<>();

	@PostConstruct
	public void init() {
		// For example, " a, ,b" gives a and b, and the empty default gives no models; a repeated
		// id is added twice.
		for (final String modelId : System.getProperty("exam.models", "").split(",")) {
			if (!modelId.trim().isEmpty()) {
				this.modelIds.add(modelId.trim());
			}
		}
		for (final String modelId : this.modelIds) {
			// exam.db.url is used as a format pattern, so a URL without %s gives every model the
			// same database.
			final Configuration configuration = new Configuration()
					.addAnnotatedClass(XmSchemaPO.class)
					.addAnnotatedClass(XmSharedReadonlyBlobPO.class)
					.setProperty(AvailableSettings.URL,
							String.format(System.getProperty("exam.db.url", DEFAULT_URL), modelId))
					.setProperty(AvailableSettings.HBM2DDL_DATABASE_ACTION, "create")
					.setProperty(AvailableSettings.HBM2DDL_CREATE_SOURCE, "script")
					.setProperty(AvailableSettings.HBM2DDL_CREATE_SCRIPT_SOURCE, "schema.sql");
			// A Hibernate SessionFactory is also an EntityManagerFactory, so it registers
			// directly; a later registration under the same id replaces an earlier one.
			ExamEntityManagerProvider.register(modelId, configuration.buildSessionFactory());
		}
	}

	@PreDestroy
	public void close() {
		// Closes only factories whose ids init parsed, looking each one up again by id.
		for (final String modelId : this.modelIds) {
			ExamEntityManagerProvider.getInstance(modelId).getEntityManagerFactory().close();
		}
	}

	@Override
	public Collection<String> getAllModelIDs() {
		// Returns the live list, not a copy.
		return this.modelIds;
	}

}
