package de.vw.exam.server.data.design.so;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A named value; the value of a new one is empty, never null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class NameValueSO {

	private String name;

	/**
	 * Starts empty, so a value that was never set is written as an empty element rather than left
	 * out. setValue(null) still stores null.
	 */
	private String value = "";

	public String getName() {
		return this.name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(final String value) {
		this.value = value;
	}

}
