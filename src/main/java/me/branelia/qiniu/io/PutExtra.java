/*
 * Optional upload settings: extra params, MIME type and a CRC32 mode taken from the constants
 * below.
 */
package me.branelia.qiniu.io;

import java.util.HashMap;

public class PutExtra {
	public HashMap<String, String> params;
	public String mimeType;
	public long crc32;
	public int checkCrc;

	public static final int UNUSE_CRC32 = 0;
	public static final int AUTO_CRC32 = 1;
	public static final int SPECIFY_CRC32 = 2;

	public PutExtra() {
		this.params = new HashMap<String, String>();
		// Defaults to UNUSE_CRC32.
		this.checkCrc = 0;
	}
}
