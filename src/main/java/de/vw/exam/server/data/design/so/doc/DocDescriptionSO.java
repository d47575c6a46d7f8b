package de.vw.exam.server.data.design.so.doc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * The description of an element in one language.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DocDescriptionSO {

	/**
	 * Written as the description element's lang attribute, and left out when null.
	 */
	@XmlAttribute
	private String lang;

	public void setLang(final String lang) {
		this.lang = lang;
	}

}
