/*
 * POSTs a topic id to the URL formatted with that id and returns true whenever any response comes
 * back, without reading the response.
 */
package me.branelia.events.model;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;

public class TuiModel {
	public boolean getTui(String topic_id) throws TBException{
		String response = TBHttpClient.postinfo(String.format(TBHttpUrl.TUI, topic_id),
				new String[] { "topic_id" }, new String[] { topic_id});
		return response != null ? true : false;
	}
}
