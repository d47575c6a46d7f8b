package de.vw.exam.server;

import javax.ejb.embeddable.EJBContainer;

/**
 * Stands in for the application server: deploys the module in an embedded OpenEJB container and closes it on Enter
 * or at the end of input.
 */
public final class ExamContainer {

	private ExamContainer() {
	}

	public static void main(final String[] args) throws Exception {
		try (EJBContainer container = EJBContainer.createEJBContainer()) {
			// Blocks until one byte or end of input arrives; the try then closes the container.
			System.in.read();
		}
	}

}
