package de.vw.exam.server.shared.common.em;

import java.util.Collection;

import javax.ejb.Local;

/**
 * Local view only, so callers must run in the same application.
 */
@Local
public interface EntityManagerFactoryInitializerLocal {

	/**
	 * The ids of all configured models.
	 */
	Collection<String> getAllModelIDs();

}
