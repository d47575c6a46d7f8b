package de.vw.exam.server.data.design.po.types;

/**
 * The kinds of element attachment, as stored in XMELMTATTACHMENT.ATTACHTYPE.
 */
public enum XmAttachmentKind {

	/**
	 * 3 is the value stored in ATTACHTYPE; existing rows depend on it.
	 */
	LIB_MODULE(3);

	private final int value;

	private XmAttachmentKind(final int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

}
