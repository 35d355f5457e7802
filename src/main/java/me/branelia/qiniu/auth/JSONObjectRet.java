package me.branelia.qiniu.auth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An upload callback whose reply body must be a JSON object; anything else is a failure.
 */
public abstract class JSONObjectRet extends CallRet {

	public abstract void onSuccess(JSONObject obj);

	@Override
	public void onSuccess(byte[] body) {
		JSONObject obj;
		try {
			obj = new JSONObject(new String(body, "UTF-8"));
		} catch (Exception e) {
			onFailure(new JSONException("not a JSON object: " + new String(body)));
			return;
		}
		onSuccess(obj);
	}
}
