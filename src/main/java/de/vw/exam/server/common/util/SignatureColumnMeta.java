package de.vw.exam.server.common.util;

/**
 * The columns that hold serialized content beside a column with its signature, named as the content column with
 * the suffix SHA1.
 */
public enum SignatureColumnMeta {
	/**
	 * ELEMENT_* rows are keyed by elementId and all others by id. Every entry except
	 * SHAREDBLOB_CONTENT is also keyed by branch and version.
	 */
	ELEMENT_STEREO("XMELEMENTVERSION", "STEREOVALUES", true, true),
	ELEMENT_DESCR("XMELEMENTVERSION", "DESCRIPTION", true, true),
	ADMINCASE_IMPL("XMADMINCASE", "IMPLEMENTATION", false, true),
	ADMINCASE_VARIANTS("XMADMINCASE", "VARIANTS", false, true),
	COMPOSITION_COMP("XMCOMPOSITION", "COMPOSITION", false, true),
	EVTMAPPING_MAP("XMEVENTMAPPING", "MAPPING", false, true),
	LEGACYAC_IMPL("XMLEGACYADMINCASE", "IMPLEMENTATION", false, true),
	LEGACYTC_IMPL("XMLEGACYTESTCASE", "IMPLEMENTATION", false, true),
	OPDECL_ARGS("XMOPERATIONDECL", "ARGUMENTS", false, true),
	OP_ARGS("XMOPERATION", "ARGUMENTS", false, true),
	OP_IMPL("XMOPERATION", "IMPLEMENTATION", false, true),
	PARAMETERSET_VAL("XMPARAMETERSET", "PARAMVALUES", false, true),
	PARAMETERTABLE_VARIANTS("XMPARAMETERTABLE", "VARIANTS", false, true),
	RD_IMPL("XMRELATIONDIAGRAM", "IMPLEMENTATION", false, true),
	SC_IMPL("XMSYSTEMCONFIG", "IMPLEMENTATION", false, true),
	TESTACTIVITY_IMPL("XMTESTACTIVITY", "IMPLEMENTATION", false, true),
	TESTCAMPAIGN_IMPL("XMTESTCAMPAIGN", "IMPLEMENTATION", false, true),
	TESTCASE_IMPL("XMTESTCASE", "IMPLEMENTATION", false, true),
	TESTCASE_VARIANTS("XMTESTCASE", "VARIANTS", false, true),
	TESTCOMP_COMP("XMTESTCOMPOSITION", "COMPOSITION", false, true),
	TESTGROUP_IMPL("XMTESTGROUP", "IMPLEMENTATION", false, true),
	TESTSEQ_IMPL("XMTESTSEQUENCE", "IMPLEMENTATION", false, true),
	TESTSUITE_META("XMTESTSUITE", "METADATA", false, true),
	VARMAPPING_MAP("XMVARIABLEMAPPING", "MAPPING", false, true),
	SHAREDBLOB_CONTENT("XMSHAREDBLOB", "CONTENT", false, false);

	private static final String ATTACHMENT_TABLE = "XMELMTATTACHMENT";

	private final String tableName;

	private final String dataColName;

	private final boolean element;

	private final boolean versioned;

	private SignatureColumnMeta(final String tableName, final String dataColName, final boolean element,
			final boolean versioned) {
		this.tableName = tableName;
		this.dataColName = dataColName;
		this.element = element;
		this.versioned = versioned;
	}

	public String getTableName() {
		return this.tableName;
	}

	public String getDataColName() {
		return this.dataColName;
	}

	/**
	 * The signature column's name is derived: IMPLEMENTATION gives IMPLEMENTATIONSHA1. Renaming
	 * dataColName therefore also renames the signature column.
	 */
	public String getSignColName() {
		return this.dataColName + "SHA1";
	}

	/**
	 * The unique name of the column: table and column.
	 */
	public String getFullName() {
		// Tables repeat across entries (XMTESTCASE has both IMPLEMENTATION and VARIANTS), so only
		// table and column together tell entries apart, e.g. XMTESTCASE.VARIANTS.
		return this.tableName + "." + this.dataColName;
	}

	/**
	 * Whether the rows are keyed by elementId, else by id.
	 */
	public boolean isElement() {
		return this.element;
	}

	/**
	 * Whether the rows are also keyed by branchId and versionId.
	 */
	public boolean isVersioned() {
		return this.versioned;
	}

	/**
	 * Whether the column is one of the attachments, of which only the lib modules are signed.
	 */
	public boolean isLibModule() {
		return ATTACHMENT_TABLE.equals(this.tableName);
	}

}
