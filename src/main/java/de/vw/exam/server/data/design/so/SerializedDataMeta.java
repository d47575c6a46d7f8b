package de.vw.exam.server.data.design.so;

/**
 * Creates the serialized objects of this package.
 */
public final class SerializedDataMeta {

	public static final SerializedDataMeta FACTORY = new SerializedDataMeta();

	private SerializedDataMeta() {
	}

	/**
	 * A new object on each call. Its value starts empty, not null.
	 */
	public NameValueSO createNameValueSO() {
		return new NameValueSO();
	}

}
