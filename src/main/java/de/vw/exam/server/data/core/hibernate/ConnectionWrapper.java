package de.vw.exam.server.data.core.hibernate;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.hibernate.engine.spi.SessionImplementor;

/**
 * Prepares statements on the connection of an entity manager, within its transaction.
 */
public class ConnectionWrapper {

	private final EntityManager em;

	public ConnectionWrapper(final EntityManager em) {
		this.em = em;
	}

	public PreparedStatement prepareStatement(final String sql) throws SQLException {
		// Runs on the session's own JDBC connection, so it sees the entity manager's uncommitted
		// changes. Close the statement, not the connection.
		return this.em.unwrap(SessionImplementor.class).connection().prepareStatement(sql);
	}

}
