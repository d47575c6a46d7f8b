/*
 * Lazily builds one JAXB context for the three root types and shares it; SOGetterSetter creates
 * its marshallers and unmarshallers from it.
 */
package de.vw.exam.server.data.design.so;

import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.schema.SchemaParametersSO;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Prepares the JAXB context of the serialized objects.
 */
public final class PackageInitializer {

	private static JAXBContext context;

	private PackageInitializer() {
	}

	/**
	 * Synchronized, so concurrent first calls build only one context; after a failure context
	 * stays null and the next call tries again.
	 */
	public static synchronized JAXBContext init() {
		if (context == null) {
			try {
				context = JAXBContext.newInstance(SchemaParametersSO.class, DocSO.class, TagAssignmentsSO.class);
			} catch (JAXBException e) {
				throw new IllegalStateException("Could not prepare the serialized objects", e);
			}
		}
		return context;
	}

}
