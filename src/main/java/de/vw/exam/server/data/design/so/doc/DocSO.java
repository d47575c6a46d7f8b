/*
 * JAXB root <doc> with one <description> child per language; EmptySOFactory creates empty ones and
 * SOGetterSetter.setDocSO serializes them.
 */
package de.vw.exam.server.data.design.so.doc;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The description of an element, in each of its languages.
 */
@XmlRootElement(name = "doc")
@XmlAccessorType(XmlAccessType.FIELD)
public class DocSO {

	@XmlElement(name = "description")
	private List<DocDescriptionSO> descriptions = new ArrayList<>();

	public List<DocDescriptionSO> getDescriptions() {
		return this.descriptions;
	}

}
