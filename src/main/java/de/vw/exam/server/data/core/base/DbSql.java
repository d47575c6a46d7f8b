package de.vw.exam.server.data.core.base;

/**
 * A named SQL statement in the dialect of each kind of database.
 */
public class DbSql {

	private final String name;

	private final Sql4Db sql;

	public DbSql(final String name, final Sql4Db sql) {
		this.name = name;
		this.sql = sql;
	}

	/**
	 * The dialect is picked on each call, so one DbSql serves both Oracle and H2 models.
	 */
	public String get(final DatabaseKind dbKind) {
		return this.sql.get(dbKind);
	}

	@Override
	public String toString() {
		return this.name;
	}

}
