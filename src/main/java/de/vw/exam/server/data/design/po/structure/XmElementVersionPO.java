/*
 * Holds an element version's id and two XML texts, which SOGetterSetter fills by marshalling a
 * DocSO and a TagAssignmentsSO.
 */
package de.vw.exam.server.data.design.po.structure;

import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;

/**
 * A version of an element, with its serialized description and stereotype values.
 */
public class XmElementVersionPO {

	private IdObjBranchVersion id;

	/**
	 * Written by SOGetterSetter.setDocSO; null until then.
	 */
	private String descriptionSerialized;

	/**
	 * Written by SOGetterSetter.setTagAssignmentSO; null until then.
	 */
	private String stereoValuesSerialized;

	public void setId(final IdObjBranchVersion id) {
		this.id = id;
	}

	public String getDescriptionSerialized() {
		return this.descriptionSerialized;
	}

	public void setDescriptionSerialized(final String descriptionSerialized) {
		this.descriptionSerialized = descriptionSerialized;
	}

	public String getStereoValuesSerialized() {
		return this.stereoValuesSerialized;
	}

	public void setStereoValuesSerialized(final String stereoValuesSerialized) {
		this.stereoValuesSerialized = stereoValuesSerialized;
	}

}
