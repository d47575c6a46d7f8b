package de.vw.exam.server.mbean.renewsign;

/**
 * Because the name ends in MXBean, JMX treats this as an MXBean interface, so only open types such
 * as String arrays cross it. RenewSignatureAdmin registers it as "RenewSignature".
 */
public interface RenewSignatureAdminMXBean {
	/**
	 * Starts the signature generation for all models.
	 */
	public void startSignatureGeneration();

	/**
	 * Starts the signature generation for a single model.
	 */
	public void startSignatureGenerationFor(String modelId, boolean forceValidate);

	/**
	 * Get the signature generation state of each model.
	 */
	public String[] getSignatureGenerationState();

	/**
	 * Get a list of element (ids) where signature generation failed.
	 */
	public String[] getFailedElements(String modelId);

	/**
	 * Remove an element (id) from the failed elements list.
	 */
	public void removeFailedElement(String modelId, long elementId);

	/**
	 * Remove all elements from the failed elements list.
	 */
	public void removeAllFailedElements(String modelId);

	/**
	 * Reset the signature generation state for all models so that the signature
	 * generation process can start from scratch.
	 */
	public void resetAllSignatureGenerationStates();

	/**
	 * Reset the signature generation state so that the signature generation process
	 * can start from scratch.
	 */
	public void resetSignatureGenerationState(String modelId);

}
