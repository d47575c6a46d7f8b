/*
 * Defines one constant for each database column that holds signed serialized content, and builds
 * that column's SQL when the enum loads: a full read, a read of one row, and two updates of the
 * signature. Each constant's constructor takes table and column names from its SignatureColumnMeta
 * and stores the statements as DbSql, so callers fetch the text for a DatabaseKind through the
 * getters. After the constants exist, the static block indexes them by full name. The
 * SELECT_COLUMN_* indices are only correct because every select lists its columns as row id,
 * content, signature, then branchId and versionId.
 */
package de.vw.exam.server.mbean.renewsign;

import de.vw.exam.server.common.util.SignatureColumnMeta;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.DbSql;
import de.vw.exam.server.data.core.base.Sql4Db;
import de.vw.exam.server.data.design.po.types.XmAttachmentKind;

import java.util.HashMap;
import java.util.Map;

/**
 * All columns used to store serialized content and its signature.
 */
public enum ESqlRenewSignature { 
	/**
	 * The order of the constants fixes each one's index for getForIndex and its position in ALL.
	 */
	SIGNATURE_ELEMENT_ST(SignatureColumnMeta.ELEMENT_STEREO), 
	SIGNATURE_ELEMENT_DC(SignatureColumnMeta.ELEMENT_DESCR), 
	SIGNATURE_ADMINCASE_IMPL(SignatureColumnMeta.ADMINCASE_IMPL), 
	SIGNATURE_ADMINCASE_VARIANTS(SignatureColumnMeta.ADMINCASE_VARIANTS), 
	SIGNATURE_COMPOSITION(SignatureColumnMeta.COMPOSITION_COMP), 
	SIGNATURE_EVENTMAPPING(SignatureColumnMeta.EVTMAPPING_MAP),
	SIGNATURE_LEGACYAC_IMPL(SignatureColumnMeta.LEGACYAC_IMPL),
	SIGNATURE_LEGACYTC_IMPL(SignatureColumnMeta.LEGACYTC_IMPL),
	SIGNATURE_OPERATIONDECLARATION(SignatureColumnMeta.OPDECL_ARGS), 
	SIGNATURE_OPERATION_ARG(SignatureColumnMeta.OP_ARGS), 
	SIGNATURE_OPERATION_IMPL(SignatureColumnMeta.OP_IMPL), 	
	SIGNATURE_PARAMETERSET(SignatureColumnMeta.PARAMETERSET_VAL), 
	SIGNATURE_PARAMETERTABLE_VARIANTS(SignatureColumnMeta.PARAMETERTABLE_VARIANTS), 
	SIGNATURE_RELATIONDIAGRAM(SignatureColumnMeta.RD_IMPL), 
	SIGNATURE_SYSTEMCONFIG(SignatureColumnMeta.SC_IMPL), 	
	SIGNATURE_TESTACTIVITY(SignatureColumnMeta.TESTACTIVITY_IMPL), 
	SIGNATURE_TESTCAMPAIGN(SignatureColumnMeta.TESTCAMPAIGN_IMPL),
	SIGNATURE_TESTCASE_IMPL(SignatureColumnMeta.TESTCASE_IMPL), 
	SIGNATURE_TESTCASE_VARIANTS(SignatureColumnMeta.TESTCASE_VARIANTS), 	
	SIGNATURE_TESTCOMPOSITION(SignatureColumnMeta.TESTCOMP_COMP),
	SIGNATURE_TESTGROUP(SignatureColumnMeta.TESTGROUP_IMPL), 
	SIGNATURE_TESTSEQUENCE(SignatureColumnMeta.TESTSEQ_IMPL), 
	SIGNATURE_TESTSUITE(SignatureColumnMeta.TESTSUITE_META), 
	SIGNATURE_VARIABLEMAPPING(SignatureColumnMeta.VARMAPPING_MAP),
	SIGNATURE_SHAREDBLOB(SignatureColumnMeta.SHAREDBLOB_CONTENT),
	;

	/** Array identical to the result of values(). To avoid repeated allocation. */
	private static final ESqlRenewSignature[] ALL = values();
	/** Number of write statements, one per constant. */
	public static final int MAX_WRITE_STATEMENTS = ALL.length;
	/** Index of the "id" column in the select statement */
	public static final int SELECT_COLUMN_ID_IDX = 0;
	/** Index of the "serialized content" column in the select statement */
	public static final int SELECT_COLUMN_SER_IDX = 1;
	/** Index of the "signature" column in the select statement */
	public static final int SELECT_COLUMN_SHA_IDX = 2;
	/** Index of the "branchId" column in the select statement */
	public static final int SELECT_COLUMN_BRANCHID_IDX = 3;
	/** Index of the "versionId" column in the select statement */
	public static final int SELECT_COLUMN_VERSIONID_IDX = 4;

	/**
	 * Filled once in the static block and never changed afterwards, so each full name maps to
	 * exactly one constant.
	 */
	private static final Map<String, ESqlRenewSignature> BY_FULLNAME;
	static {
		BY_FULLNAME = new HashMap<>(MAX_WRITE_STATEMENTS);
		for (ESqlRenewSignature sign : ALL) {
			// put returns the previous value, so a non-null result means a second constant has the
			// same full name, and class initialisation fails.
			if(null!=BY_FULLNAME.put(sign.fullName, sign)) {
				throw new IllegalStateException("Duplicate fullName " + sign.fullName);
			}
		}
	}

	public static ESqlRenewSignature getByFullName(final String fullName) {
		// Returns null for a name that no constant has.
		return BY_FULLNAME.get(fullName);
	}

	public static ESqlRenewSignature getForIndex(final int index) {
		// Valid indices are 0 to MAX_WRITE_STATEMENTS - 1; any other index throws
		// ArrayIndexOutOfBoundsException.
		return ALL[index];
	}

	private final String fullName;
	private final DbSql dbSqlSelect;
	private final DbSql dbSqlSelectSpecific;
	private final DbSql dbSqlUpdateNoVerify;
	private final DbSql dbSqlUpdateVerify;
	private final boolean isVersioned;
	private final boolean isInteger;

	ESqlRenewSignature(final SignatureColumnMeta meta) {
		final String table = meta.getTableName();
		// Element tables are keyed by elementId and all other tables by id; the same key name is
		// used in every statement below.
		final String rowId = meta.isElement() ? "elementId" : "id";
		final String rowToSign = meta.getDataColName();
		final String rowSign = meta.getSignColName();
		this.fullName = meta.getFullName();
		// isInteger is simply the meta's lib-module flag.
		this.isInteger = meta.isLibModule();
		this.isVersioned = meta.isVersioned();

		// For versioned columns, branchId and versionId become the 4th and 5th select columns and
		// part of the sort order.
		final String  branchVersionId = this.isVersioned ? ",branchId,versionId" : "";

		final String  branchVersionAnd = this.isVersioned ? " and branchId=? and versionId=?" : "";

		// Example: a versioned table T with data column D and signature column S yields "select
		// id,D,S,branchId,versionId from T order by id,branchId,versionId".
		String select = "select " + rowId + ',' + rowToSign + ',' + rowSign + branchVersionId + " from " + table;
		// Lib-module rows share their table with other attachment kinds, so only rows of kind
		// LIB_MODULE are read.
		if (meta.isLibModule())
			select = select + " where attachtype=" + XmAttachmentKind.LIB_MODULE.getValue();
		select = select + " order by " + rowId + branchVersionId;
		this.dbSqlSelect = new DbSql("Read " + this.fullName, new Sql4Db(select));
		
		// Reads a single row, bound by row id and, when versioned, by branchId and versionId as
		// well.
		String selectSpecific = "select " + rowId + ',' + rowToSign + ',' + rowSign + branchVersionId + " from " + table
				+ " where " + rowId + "=?" + branchVersionAnd;
		this.dbSqlSelectSpecific = new DbSql("Read " + this.fullName, new Sql4Db(selectSpecific));

		String updateColumn = rowSign + "=?";
		// The shared-blob table also stores a raw SHA-1, so its updates have one extra parameter
		// right after the new signature.
		if (meta == SignatureColumnMeta.SHAREDBLOB_CONTENT)
			updateColumn = updateColumn + ", contentrawsha1 = ?";
		String updateNoVerify = "update " + table + " set " + updateColumn + " where " + rowId + "=?"
				+ branchVersionAnd;
		this.dbSqlUpdateNoVerify = new DbSql("Write " + this.fullName, new Sql4Db(updateNoVerify));
		// The verify variant writes only if the stored signature still equals the last parameter.
		// Bind order is: new signature, the shared-blob SHA-1 if present, row id, branchId and
		// versionId if versioned, then the old signature.
		String updateVerify = "update " + table + " set " + updateColumn + " where " + rowId + "=?" + branchVersionAnd
				+ " and " + rowSign + "=?";
		this.dbSqlUpdateVerify = new DbSql("Write " + this.fullName, new Sql4Db(updateVerify));
	}

	/** The select statement in a specific dialect */
	public String getSelect(final DatabaseKind dbKind) {
		return this.dbSqlSelect.get(dbKind);
	}

	/** The selectSpecific statement in a specific dialect */
	public String getSelectSpecific(final DatabaseKind dbKind) {
		return this.dbSqlSelectSpecific.get(dbKind);
	}

	/**
	 * The update (or update where old value matches) prepared SQL statement in a
	 * specific dialect.
	 */
	public String getUpdate(final DatabaseKind dbKind, final boolean verify) {
		return verify ? this.dbSqlUpdateVerify.get(dbKind) : this.dbSqlUpdateNoVerify.get(dbKind);
	}

	@SuppressWarnings("nls")
	public String getName() {
		return this.fullName;
	}

	public boolean isVersioned() {
		return this.isVersioned;
	}

	public boolean isInteger() {
		return this.isInteger;
	}

}
