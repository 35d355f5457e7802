package me.branelia.core.model;

import java.io.Serializable;

/**
 * Upload tokens from GETTOKEN: one for a picture (jpg), one for a sound (amr).
 */
public class Token implements Serializable {
	private Part jpg;
	private Part amr;

	public static class Part implements Serializable {
		private String auth;
		private String filename;

		public String getAuth() {
			return auth;
		}

		public String getFilename() {
			return filename;
		}
	}

	public Part getJpg() {
		return jpg;
	}

	public Part getAmr() {
		return amr;
	}
}
