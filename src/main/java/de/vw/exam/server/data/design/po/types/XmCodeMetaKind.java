package de.vw.exam.server.data.design.po.types;

/**
 * The kinds of generated code, as stored in XMGENCODEMETA.CODEKIND.
 */
public enum XmCodeMetaKind {

	/**
	 * The literal, not the constant's name, is the stored CODEKIND value.
	 */
	ZIPPED_LIBRARY("zippedLibrary");

	private final String literal;

	private XmCodeMetaKind(final String literal) {
		this.literal = literal;
	}

	public String getLiteral() {
		return this.literal;
	}

}
