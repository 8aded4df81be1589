package org.eclipse.maynstall.common.type;

/**
 * Stand-in for the Maynstall framework's binary value type: raw bytes held as a value of a model
 * attribute, such as an icon's image.
 */
public class BinaryData {

	private final byte[] bytes;

	public BinaryData(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] asRawBytes() {
		return bytes;
	}
}
