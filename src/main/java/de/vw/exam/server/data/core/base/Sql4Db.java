package de.vw.exam.server.data.core.base;

/**
 * An SQL statement that every kind of database understands.
 */
public class Sql4Db {

	private final String sql;

	public Sql4Db(final String sql) {
		this.sql = sql;
	}

	/**
	 * The kind is ignored, so every database gets the same text.
	 */
	public String get(final DatabaseKind dbKind) {
		return this.sql;
	}

}
