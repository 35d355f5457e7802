/*
 * Keeps two parallel lists: a header for each part, and its body, which is bytes for a field or an
 * InputStreamAt for a file. writeTo emits header, body and CRLF for each part, then the closing
 * boundary line. getContentLength sums the same pieces so that it matches writeTo, and getContent
 * builds the whole body in memory.
 */
package me.branelia.qiniu.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Random;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * A multipart/form-data body of text fields and files, in the order they were added.
 */
public class MultipartEntity extends AbstractHttpEntity {
	private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

	private final String boundary;
	private final ArrayList<byte[]> heads = new ArrayList<byte[]>();
	private final ArrayList<Object> bodies = new ArrayList<Object>();

	public MultipartEntity() {
		StringBuilder b = new StringBuilder();
		Random r = new Random();
		// The boundary is 32 characters picked at random from CHARS. It is fixed once per entity
		// and used in the content type and in every part.
		for (int i = 0; i < 32; i++) {
			b.append(CHARS.charAt(r.nextInt(CHARS.length())));
		}
		boundary = b.toString();
		setContentType("multipart/form-data; boundary=" + boundary);
	}

	public void addField(String name, String value) {
		heads.add(utf8("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"));
		bodies.add(utf8(value));
	}

	public void addFile(String field, String contentType, String fileName, InputStreamAt isa) {
		heads.add(utf8("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field
				+ "\"; filename=\"" + fileName + "\"\r\nContent-Type: "
				+ (contentType == null ? "application/octet-stream" : contentType) + "\r\n\r\n"));
		bodies.add(isa);
	}

	private byte[] tail() {
		return utf8("--" + boundary + "--\r\n");
	}

	private static byte[] utf8(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public long getContentLength() {
		long len = tail().length;
		try {
			for (int i = 0; i < heads.size(); i++) {
				Object body = bodies.get(i);
				// Each part counts its header, its body and 2 bytes for the CRLF that writeTo
				// adds. For example, a field with a 40-byte header and the value "abc" counts 45.
				len += heads.get(i).length + 2 + (body instanceof byte[] ? ((byte[]) body).length
						: ((InputStreamAt) body).length());
			}
		} catch (IOException e) {
			// An InputStreamAt without data makes length() throw. The -1 returned here marks the
			// length as unknown to HttpClient.
			return -1;
		}
		return len;
	}

	public void writeTo(OutputStream out) throws IOException {
		for (int i = 0; i < heads.size(); i++) {
			out.write(heads.get(i));
			Object body = bodies.get(i);
			if (body instanceof byte[]) {
				out.write((byte[]) body);
			} else {
				((InputStreamAt) body).writeTo(out);
			}
			out.write('\r');
			out.write('\n');
		}
		out.write(tail());
		out.flush();
	}

	public InputStream getContent() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeTo(out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	/**
	 * The entity is repeatable because every body can be written again: byte arrays directly, and
	 * InputStreamAt by seeking back to its start.
	 */
	public boolean isRepeatable() {
		return true;
	}

	public boolean isStreaming() {
		return false;
	}
}
