/*
 * Local stateless bean that reads a model's schema row and evicts the second-level cache of a
 * model's entity manager factory, both through ExamEntityManagerProvider.
 */
package de.vw.exam.server.bo.modelling.modelapi.api.local;

import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.design.po.structure.XmSchemaPO;

import java.util.List;

import javax.ejb.Stateless;

@Stateless(name = "ModelAPILocal")
public class ModelAPIBean implements ModelAPILocal {

	@Override
	public XmSchemaPO getSchema() {
		// Uses the calling thread's current entity manager, so a caller must have set one;
		// ordering by id with one result picks the lowest-id row.
		final List<XmSchemaPO> schemas = ExamEntityManagerProvider.getCurrentEntityManager()
				.createQuery("select s from XmSchemaPO s order by s.id", XmSchemaPO.class).setMaxResults(1)
				.getResultList();
		return schemas.isEmpty() ? null : schemas.get(0);
	}

	@Override
	public void clearCache(final String modelId) {
		// An unknown model id throws IllegalArgumentException from getInstance.
		ExamEntityManagerProvider.getInstance(modelId).getEntityManagerFactory().getCache().evictAll();
	}

}
