package me.branelia.core;

/**
 * Error of a request or a model: the server's status code and message, or a code and message
 * taken from string resources. The code is -1 when none is known.
 */
public class TBException extends Exception {
	private int code = -1;
	private String msg;

	public TBException() {
	}

	public TBException(int code, String msg) {
		super(msg);
		this.code = code;
		this.msg = msg;
	}

	public TBException(int msgRes) {
		this(-1, TBApplicationContext.getInstance().getString(msgRes));
	}

	public TBException(int codeRes, int msgRes) {
		this(Integer.parseInt(TBApplicationContext.getInstance().getString(codeRes)),
				TBApplicationContext.getInstance().getString(msgRes));
	}

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}
}
