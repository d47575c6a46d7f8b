/*
 * Converts between the XML text held in the persistent objects and the JAXB types. Reading turns
 * XmSchemaPO's parameters into a SchemaParametersSO, and each setter marshals a
 * SchemaParametersSO, DocSO or TagAssignmentsSO into the matching string field. All of them use
 * PackageInitializer's shared context with a fresh marshaller per call, and wrap JAXB failures in
 * ServerInternalErrorException with a context name.
 */
package de.vw.exam.server.data.design.util;

import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmSchemaPO;
import de.vw.exam.server.data.design.so.PackageInitializer;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.schema.SchemaParametersSO;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.shared.common.FullNameStringFetcher;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBException;

/**
 * Reads and writes the serialized objects that the POs hold.
 */
public final class SOGetterSetter {

	private SOGetterSetter() {
	}

	/**
	 * The schema's parameters, empty when none are stored.
	 */
	public static SchemaParametersSO getSchemaParametersSO(final XmSchemaPO po) {
		final String serialized = po.getParametersSerialized();
		// Null and empty text both give a new empty object rather than an unmarshal error on no
		// input.
		if (serialized == null || serialized.isEmpty()) {
			return new SchemaParametersSO();
		}
		try {
			// A new Unmarshaller is made each call because JAXB unmarshallers are not thread safe;
			// the cast fails with ClassCastException if the root element is doc or tagAssignments.
			return (SchemaParametersSO) PackageInitializer.init().createUnmarshaller()
					.unmarshal(new StringReader(serialized));
		} catch (JAXBException e) {
			throw new ServerInternalErrorException("Could not read the schema parameters", "XmSchemaPO", e);
		}
	}

	public static void setSchemaParametersSO(final XmSchemaPO po, final SchemaParametersSO so) {
		po.setParametersSerialized(serialize(so, "XmSchemaPO"));
	}

	public static void setDocSO(final FullNameStringFetcher fnf, final XmElementVersionPO po, final DocSO so) {
		// The fetcher's toString, the element's full name, is used only to label an error.
		po.setDescriptionSerialized(serialize(so, fnf.toString()));
	}

	public static void setTagAssignmentSO(final FullNameStringFetcher fnf, final XmElementVersionPO po,
			final TagAssignmentsSO so) {
		po.setStereoValuesSerialized(serialize(so, fnf.toString()));
	}

	/**
	 * The context names the failing object in the exception, for example "XmSchemaPO" or an
	 * element's full name.
	 */
	private static String serialize(final Object so, final String context) {
		try {
			final StringWriter writer = new StringWriter();
			PackageInitializer.init().createMarshaller().marshal(so, writer);
			return writer.toString();
		} catch (JAXBException e) {
			throw new ServerInternalErrorException("Could not serialize " + so.getClass().getSimpleName(), context, e);
		}
	}

}
