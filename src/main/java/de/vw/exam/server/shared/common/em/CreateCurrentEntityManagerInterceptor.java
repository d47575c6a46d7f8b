/*
 * Wraps each intercepted call so that code such as ModelAPIBean finds a fresh entity manager for
 * the model through ExamEntityManagerProvider.getCurrentEntityManager; afterwards it restores the
 * thread's previous entity manager.
 */
package de.vw.exam.server.shared.common.em;

import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;

import java.io.Serializable;

import javax.annotation.Priority;
import javax.interceptor.AroundInvoke;
import javax.interceptor.Interceptor;
import javax.interceptor.InvocationContext;
import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

/**
 * Runs a call whose first argument is a model id with an entity manager of that model as the current one, in a
 * transaction of its own.
 */
@Interceptor
@ExamInterceptors(CreateCurrentEntityManagerInterceptor.class)
@Priority(Interceptor.Priority.APPLICATION)
public class CreateCurrentEntityManagerInterceptor implements Serializable {

	private static final long serialVersionUID = 1L;

	@AroundInvoke
	public Object createCurrentEntityManager(final InvocationContext context) throws Exception {
		final Object[] parameters = context.getParameters();
		// Calls without a leading String argument run unchanged, with whatever current entity
		// manager the thread already has.
		if (parameters.length == 0 || !(parameters[0] instanceof String)) {
			return context.proceed();
		}
		// An unknown model id throws IllegalArgumentException before anything is opened or set.
		final EntityManager em = ExamEntityManagerProvider.getInstance((String) parameters[0])
				.getEntityManagerFactory().createEntityManager();
		// Keeping the previous one lets nested calls on other models give the outer call its
		// entity manager back.
		final EntityManager previous = ExamEntityManagerProvider.setCurrentEntityManager(em);
		final EntityTransaction transaction = em.getTransaction();
		try {
			transaction.begin();
			final Object result = context.proceed();
			transaction.commit();
			return result;
		} finally {
			// Still active only if proceed or commit threw, so failures are rolled back while the
			// exception propagates.
			if (transaction.isActive()) {
				transaction.rollback();
			}
			ExamEntityManagerProvider.setCurrentEntityManager(previous);
			// Closed only after the previous one is restored, so the thread is not left with a
			// closed entity manager as current.
			em.close();
		}
	}

}
