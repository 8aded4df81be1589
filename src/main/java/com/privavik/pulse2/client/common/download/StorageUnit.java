package com.privavik.pulse2.client.common.download;

/**
 * A unit of storage sizes, and a size written in it: "512 B", "1.5 KB", "20.0 MB", "2.3 GB".
 */
public enum StorageUnit {

	BYTE("B", 1L), KILOBYTE("KB", 1L << 10), MEGABYTE("MB", 1L << 20), GIGABYTE("GB", 1L << 30);

	private final String symbol;

	private final long bytes;

	private StorageUnit(String symbol, long bytes) {
		this.symbol = symbol;
		this.bytes = bytes;
	}

	/**
	 * The largest unit of which size holds at least one.
	 */
	public static StorageUnit of(long size) {
		StorageUnit[] units = values();
		for (int i = units.length - 1; i > 0; i--) {
			if (size >= units[i].bytes) {
				return units[i];
			}
		}
		return BYTE;
	}

	public String format(long size) {
		if (this == BYTE) {
			return size + " " + symbol;
		}
		return String.format("%.1f %s", Double.valueOf((double) size / bytes), symbol);
	}
}
