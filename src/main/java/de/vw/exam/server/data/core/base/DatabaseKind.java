package de.vw.exam.server.data.core.base;

/**
 * The kinds of database that hold a model.
 */
public enum DatabaseKind {
	/**
	 * DatabaseKindUtil counts every URL that is not Oracle as H2.
	 */
	ORACLE, H2
}
