/*
 * JPA entity for XMSCHEMA rows; ModelAPIBean reads the lowest-id row, and SOGetterSetter converts
 * its text to and from SchemaParametersSO.
 */
package de.vw.exam.server.data.design.po.structure;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * The schema of a model, with its serialized parameters.
 */
@Entity
@Table(name = "XMSCHEMA")
public class XmSchemaPO {

	@Id
	private int id;

	@Lob
	@Column(name = "PARAMETERS")
	private String parametersSerialized;

	public String getParametersSerialized() {
		return this.parametersSerialized;
	}

	public void setParametersSerialized(final String parametersSerialized) {
		this.parametersSerialized = parametersSerialized;
	}

}
