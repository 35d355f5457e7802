/*
 * Wraps either an open RandomAccessFile or an in-memory byte array; length, crc32 and writeTo each
 * work from whichever one is set. writeTo rewinds the file first, so the same data can be written
 * several times, such as a crc pass followed by the request body. close drops the bytes and closes
 * the file.
 */
package me.branelia.qiniu.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

/**
 * Data to upload, read again from the start each time: an open file or bytes read from a stream.
 */
public class InputStreamAt implements Closeable {
	private RandomAccessFile file;
	private byte[] data;

	public InputStreamAt(File f) throws FileNotFoundException {
		file = new RandomAccessFile(f, "r");
	}

	/**
	 * Takes the array as given. Null stands for no data, and length reports that as an
	 * IOException.
	 */
	private InputStreamAt(byte[] data) {
		this.data = data;
	}

	/**
	 * Reads the whole stream and closes it. A null or unreadable stream makes an empty
	 * InputStreamAt whose upload fails.
	 */
	public static InputStreamAt fromInputStream(Context context, InputStream is) {
		if (is == null) {
			// The cast selects this constructor over the File one for a null argument.
			return new InputStreamAt((byte[]) null);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		try {
			for (int n; (n = is.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			return new InputStreamAt(out.toByteArray());
		} catch (IOException e) {
			return new InputStreamAt((byte[]) null);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	public long length() throws IOException {
		if (file != null) {
			return file.length();
		}
		if (data == null) {
			throw new IOException("no data to upload");
		}
		return data.length;
	}

	public long crc32() throws IOException {
		final CRC32 crc = new CRC32();
		writeTo(new OutputStream() {
			public void write(int b) {
				crc.update(b);
			}

			public void write(byte[] b, int off, int len) {
				crc.update(b, off, len);
			}
		});
		return crc.getValue();
	}

	public void writeTo(OutputStream out) throws IOException {
		if (file == null) {
			// Called only for its check: with no data it throws instead of writing a null array.
			length();
			out.write(data);
			return;
		}
		// Rewinding on each call means a second writeTo repeats the whole file rather than writing
		// nothing.
		file.seek(0);
		byte[] buf = new byte[8192];
		for (int n; (n = file.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
	}

	public void close() {
		data = null;
		if (file != null) {
			try {
				file.close();
			} catch (IOException e) {
			}
		}
	}
}
