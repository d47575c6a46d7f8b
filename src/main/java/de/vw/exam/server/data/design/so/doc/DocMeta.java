package de.vw.exam.server.data.design.so.doc;

/**
 * Creates the serialized objects of the descriptions.
 */
public final class DocMeta {

	public static final DocMeta FACTORY = new DocMeta();

	private DocMeta() {
	}

	/**
	 * A new description on each call; lang stays null until it is set.
	 */
	public DocDescriptionSO createDocDescriptionSO() {
		return new DocDescriptionSO();
	}

}
