package de.vw.exam.server.data.design.so.schema;

import de.vw.exam.server.data.design.so.NameValueSO;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The parameters of a model's schema.
 */
@XmlRootElement(name = "schemaParameters")
@XmlAccessorType(XmlAccessType.FIELD)
public class SchemaParametersSO {

	@XmlElement(name = "parameter")
	private List<NameValueSO> parameters = new ArrayList<>();

	/**
	 * Returns the live list, so entries added to it are serialized on the next write.
	 */
	public List<NameValueSO> getParameters() {
		return this.parameters;
	}

}
