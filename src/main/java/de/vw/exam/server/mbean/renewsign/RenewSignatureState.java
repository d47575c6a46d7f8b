/*
 * Lifecycle states of a renewal run, each with the text stored for a model and a readable
 * description. getByPersistent matches stored text ignoring case. Empty text matches NOT_RUNNING,
 * and null or unmatched text falls back to it too.
 */
package de.vw.exam.server.mbean.renewsign;

public enum RenewSignatureState {

	NOT_RUNNING("", "not running"),
	IS_RUNNING("running", "started"),
	FINISHED("finished", "finished"),
	ERROR("error", "finished with failed elements"),
	FAILED("failed", "failed");

	private String persistent;
	private String description;

	/**
	 * Cached once because values() returns a new array on every call.
	 */
	private static final RenewSignatureState[] RENEW_SIGNATURE_STATES = RenewSignatureState.values();

	private RenewSignatureState(String persistent, String description) {
		this.persistent = persistent;
		this.description = description;
	}

	public String getPersistent() {
		return persistent;
	}

	public String getDescription() {
		return description;
	}

	public static RenewSignatureState getByPersistent(final String state) {
		for (RenewSignatureState value : RenewSignatureState.RENEW_SIGNATURE_STATES) {
			if (value.persistent.equalsIgnoreCase(state)) {
				return value;
			}
		}
		return NOT_RUNNING;
	}

}
