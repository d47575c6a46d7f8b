package de.vw.exam.server.bo.modelling.modelapi.api.local;

import de.vw.exam.server.data.design.po.structure.XmSchemaPO;

import javax.ejb.Local;

/**
 * The local view of ModelAPIBean. getSchema reads through the calling thread's current entity
 * manager.
 */
@Local
public interface ModelAPILocal {

	/**
	 * The XmSchemaPO of the current model, or null when it has none.
	 */
	XmSchemaPO getSchema();

	/**
	 * Evicts the cache of the model's entity manager factory.
	 */
	void clearCache(String modelId);

}
