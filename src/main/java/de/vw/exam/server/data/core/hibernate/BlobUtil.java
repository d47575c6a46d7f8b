/*
 * Turns a byte array into a JDBC Blob through the Hibernate session behind an entity manager.
 */
package de.vw.exam.server.data.core.hibernate;

import java.sql.Blob;

import javax.persistence.EntityManager;

import org.hibernate.Session;

public final class BlobUtil {

	private BlobUtil() {
	}

	public static Blob getBlobOfBytes(final EntityManager em, final byte[] bytes) {
		return em.unwrap(Session.class).getLobHelper().createBlob(bytes);
	}

}
