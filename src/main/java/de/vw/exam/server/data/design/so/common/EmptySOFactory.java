package de.vw.exam.server.data.design.so.common;

import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;

/**
 * Creates the empty serialized objects that new elements carry.
 */
public final class EmptySOFactory {

	private EmptySOFactory() {
	}

	/**
	 * New objects on each call, so changing one does not affect another element's.
	 */
	public static DocSO getEmptyDocSO() {
		return new DocSO();
	}

	public static TagAssignmentsSO getEmptyTagAssignmentsSO() {
		return new TagAssignmentsSO();
	}

}
