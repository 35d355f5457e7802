/*
 * Posts the seven fields of a TBExceptionModel to the exception endpoint and returns true when the
 * client gives any non-null reply.
 */
package me.branelia.main.login.model;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.TBExceptionModel;

public class ExceptionLogModel {
	public boolean sendLog(TBExceptionModel mModel) throws TBException {
		boolean isSend = false;
		// Keys and values pair by position, so both arrays must keep the same order.
		String str = TBHttpClient.postinfo("post", TBHttpUrl.EXCEPTION, 
				new String[]{"time", "device", "os", "version", "message", "user_id", "client"},
				new String[]{mModel.getTime(), mModel.getDevice(), mModel.getOs(), mModel.getVersion(),
				mModel.getMessage(), mModel.getUser_id(), mModel.getClient()});
		if (str != null) {
			isSend = true;
		}
		return isSend;
	}
}
