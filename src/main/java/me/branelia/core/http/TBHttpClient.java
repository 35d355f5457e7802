/*
 * Sends requests to the app's server and returns the response body as a string. Every path builds
 * its own connection: the GET/DELETE query path, the form POST, and the JSON-body POST/PUT each
 * take a fresh Apache DefaultHttpClient from getHttpClient and shut its connection manager down
 * once the body is read, while postConnection uses HttpURLConnection. The GET/DELETE and JSON
 * paths add a Client header, and all paths except post add Session-Id and Session-User when
 * TBSqlite holds a stored user. postinfo and getinfo wrap the JSON-body and query paths and turn a
 * nonzero "status" field into a TBException. A non-200 response or a caught exception becomes a
 * TBException built from the server_error resources.
 */
package me.branelia.core.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import me.branelia.R;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBException;
import me.branelia.core.TBSqlite;
import me.branelia.core.model.UserInfo;
import me.branelia.util.TBLog;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TBHttpClient {
	/**
	 * Method names compared with equals: in getOrDelete anything other than GET means DELETE, and
	 * in postBeta anything other than PUT means POST.
	 */
	public static final String GET = "get";
	public static final String POST = "post";
	public static final String PUT = "put";
	public static final String DELETE = "delete";

	/**
	 * True only when there is an active network that is also available. With no active network,
	 * getActiveNetworkInfo gives null and the result is false. Whether the server itself can be
	 * reached is not tested.
	 */
	public static boolean checkConnection() {
		final Context cx = TBApplicationContext.getInstance();
		ConnectivityManager connectivityMgr = (ConnectivityManager) cx
				.getSystemService(TBApplicationContext.getInstance().CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityMgr.getActiveNetworkInfo();
		return info != null ? info.isAvailable() : false;
	}

	/**
	 * Builds a new client on each call and caches nothing, so each caller owns its client and must
	 * shut the connection manager down. Each timeout is 10 * 1000 = 10000 ms: waiting for a pooled
	 * connection, opening a socket, and waiting for data.
	 */
	private static synchronized DefaultHttpClient getHttpClient() {
		final HttpParams params = new BasicHttpParams();
		ConnManagerParams.setTimeout(params, 10 * 1000);
		HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
		HttpConnectionParams.setSoTimeout(params, 10 * 1000);
		SchemeRegistry reg = new SchemeRegistry();
		ClientConnectionManager conMgr = null;
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			// load(null, null) leaves the key store empty but initialized, which is required
			// before it can be handed to SSLSocketFactoryEx.
			trustStore.load(null, null);
			SSLSocketFactory sf = new SSLSocketFactoryEx(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			// URLs with no port go to 80 for http and to 443 through sf for https; explicit ports
			// such as WEBAUTH's still apply.
			reg.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));

			reg.register(new Scheme("https", sf, 443));
			conMgr = new ThreadSafeClientConnManager(params, reg);
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return new DefaultHttpClient(conMgr, params);
	}

	/**
	 * With key and value null, postBeta sends the request with no body.
	 */
	public static String postinfo(String method, String urls)
			throws TBException {
		return TBHttpClient.postinfo(method, urls, null, null);
	}

	/**
	 * Always POST; a String[] is accepted because it is passed on as Object[].
	 */
	public static String postinfo(String urls, String key[], String value[])
			throws TBException {
		return TBHttpClient.postinfo(POST, urls, key, value);
	}

	/**
	 * Returns the raw body. A JSON body whose int "status" is nonzero throws TBException with that
	 * status and "message": {"status":3,"message":"x"} throws TBException(3, "x"), while
	 * {"status":0} is returned. A body that is not JSON, or lacks status or message, only prints
	 * the JSONException and is returned unchanged.
	 */
	public static String postinfo(String method, String urls, String key[],
			Object value[]) throws TBException {
		String str = TBHttpClient.postBeta(method, urls, key, value);
		if (str != null) {
			try {
				JSONObject json = new JSONObject(str);
				if (json.getInt("status") != 0) {
					throw new TBException(json.getInt("status"),
							json.getString("message"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return str;
	}

	/**
	 * Goes to getinfo with no parameters; method picks GET or DELETE.
	 */
	public static String getBeta(String method, String urls) throws TBException {
		return TBHttpClient.getinfo(method, urls, null, null);
	}

	/**
	 * Applies the same "status" check as postinfo, but over the query-string path.
	 */
	public static String getinfo(String method, String urls, String key[],
			String value[]) throws TBException {
		String str = TBHttpClient.getOrDelete(method, urls, key, value);
		if (str != null) {
			try {
				JSONObject json = new JSONObject(str);
				if (json.getInt("status") != 0) {
					throw new TBException(json.getInt("status"),
							json.getString("message"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return str;
	}

	/**
	 * value must be at least as long as key. Pairs whose value is null or empty are left out; each
	 * kept pair adds key=encodedValue&, and keys are not encoded. Example: keys {a,b,c} with
	 * values {"x", "", "y z"} give a=x&c=y+z, so the request goes to urls?a=x&c=y+z.
	 */
	private static String getOrDelete(String method, String urls,
			String key[], String value[]) throws TBException {
		if (key != null && key.length != 0) {
			String params = "";
			for (int i = 0; i < key.length; i++) {
				TBLog.info("key: " + key[i] + "  values: " + value[i]);
				if (value[i] != null && !"".equals(value[i])) {
					try {
						params += key[i] + "="
								+ URLEncoder.encode(value[i], "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					params += "&";
				}
			}
			// A non-empty params ends in '&', which is cut here.
			if (params.length() > 1)
				params = params.substring(0, params.length() - 1);
			if (params != null && !params.equals("")) {
				urls += "?" + params;
			}
		}
		TBLog.info(urls);

		HttpRequestBase request = null;

		// Any other method, including null, becomes DELETE.
		if (GET.equals(method))
			request = new HttpGet(urls);
		else
			request = new HttpDelete(urls);

		request.addHeader("Client", "android");
		// Session headers go out only when a user is stored locally.
		UserInfo mUser = TBSqlite.getInstance().getUser();
		if (mUser != null) {
			TBLog.info("Session-User:" + mUser.get_id());
			request.addHeader("Session-Id", mUser.getSession_id());
			request.addHeader("Session-User", mUser.get_id());
		}

		DefaultHttpClient httpClient = getHttpClient();
		try {

			HttpResponse response = httpClient.execute(request);

			TBLog.info("response_code = "
					+ response.getStatusLine().getStatusCode());
			// Only 200 counts as success; any other code, including other 2xx codes, becomes a
			// server error.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				request.abort();
				httpClient.getConnectionManager().shutdown();
				throw new TBException(R.string.server_error_code,
						R.string.server_error);
			}

			String str = EntityUtils.toString(response.getEntity());
			httpClient.getConnectionManager().shutdown();
			TBLog.info(str);
			return str;
		} catch (Exception e) {
			e.printStackTrace();
			httpClient.getConnectionManager().shutdown();
			throw new TBException(R.string.server_error_code,
					R.string.server_error);
		}
	}

	/**
	 * Form-encoded POST with no Client or session headers. Pairs with a null or empty value are
	 * skipped and the rest are sent as UTF-8 x-www-form-urlencoded data. When key is null, no
	 * entity is set.
	 */
	public static String post(String urlStr, String key[], String value[])
			throws TBException {
		if (!checkConnection()) {
			throw new TBException(R.string.net_error);
		}

		DefaultHttpClient httpClient = getHttpClient();
		try {
			TBLog.info(urlStr);
			HttpPost request = new HttpPost(urlStr);
			if (key != null) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				for (int i = 0; i < key.length; i++) {
					if (value[i] == null || "".equals(value[i])) {
						continue;
					}
					BasicNameValuePair par = new BasicNameValuePair(key[i],
							value[i]);
					TBLog.info("key:" + key[i] + "    values:" + value[i]);
					params.add(par);
				}

				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
						"UTF-8");
				request.setEntity(entity);
			}

			HttpResponse response = httpClient.execute(request);
			Log.d("Branelia_TBHttpClient_post", String.format(
					"request.uri=%s,response.statuscode=%d", urlStr, response
							.getStatusLine().getStatusCode()));
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				request.abort();
				httpClient.getConnectionManager().shutdown();
				throw new TBException(R.string.server_error_code,
						R.string.server_error);
			}

			String str = EntityUtils.toString(response.getEntity());
			httpClient.getConnectionManager().shutdown();
			TBLog.info(str);
			return str;
		} catch (Exception e) {
			e.printStackTrace();
			httpClient.getConnectionManager().shutdown();
			throw new TBException(R.string.server_error_code,
					R.string.server_error);

		}
	}

	/**
	 * Sends the pairs as one UTF-8 JSON object. Values stay as their own types, so keys {k,n} with
	 * values {"x", 5} give {"k":"x","n":5}. A null value, or one equal to "", is skipped.
	 */
	public static String postBeta(String method, String urlStr, String key[],
			Object value[]) throws TBException {
		if (!checkConnection()) {
			throw new TBException(R.string.net_error);
		}

		DefaultHttpClient httpClient = getHttpClient();

		try {
			TBLog.info(urlStr);

			TBLog.info("method : " + method);

			HttpRequest request = null;
			// Both branches extend HttpEntityEnclosingRequestBase, which makes the later casts to
			// it and to HttpUriRequest hold.
			if (PUT.equals(method))
				request = new HttpPut(urlStr);
			else
				request = new HttpPost(urlStr);

			request.addHeader("Client", "android");
			UserInfo mUser = TBSqlite.getInstance().getUser();
			if (mUser != null) {
				TBLog.info("Session-User:" + mUser.get_id());
				request.addHeader("Session-Id", mUser.getSession_id());
				request.addHeader("Session-User", mUser.get_id());
			}

			if (key != null) {
				JSONObject j = new JSONObject();
				for (int i = 0; i < key.length; i++) {
					if (value[i] == null || "".equals(value[i])) {
						continue;
					}
					TBLog.info("key:" + key[i] + "    values:" + value[i]);
					j.put(key[i], value[i]);
				}
				TBLog.info("params :" + j.toString());
				StringEntity entity = new StringEntity(j.toString(), HTTP.UTF_8);

				((HttpEntityEnclosingRequestBase) request).setEntity(entity);
			}

			HttpResponse response = httpClient.execute((HttpUriRequest) request);
			TBLog.info(String.format("request.uri=%s,response.statuscode=%d",
					urlStr, response.getStatusLine().getStatusCode()));
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				((HttpEntityEnclosingRequestBase) request).abort();
				httpClient.getConnectionManager().shutdown();
				throw new TBException(R.string.server_error_code,
						R.string.server_error);
			}

			String str = EntityUtils.toString(response.getEntity());
			httpClient.getConnectionManager().shutdown();
			TBLog.info(str);
			return str;
		} catch (Exception e) {
			e.printStackTrace();
			httpClient.getConnectionManager().shutdown();
			throw new TBException(R.string.server_error_code,
					R.string.server_error);

		}
	}

	/**
	 * Uses HttpURLConnection and is static synchronized, so it shares the class lock with
	 * getHttpClient and convertStreamToString; only one of them runs at a time.
	 */
	public synchronized static String postConnection(String urlStr,
			String key[], String value[]) throws TBException {
		if (!checkConnection()) {
			throw new TBException(R.string.net_error);
		}
		HttpURLConnection conn = null;
		try {
			TBLog.info(urlStr);
			URL url = new URL(urlStr);
			conn = (HttpURLConnection) url.openConnection();

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(10 * 1000);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Branelia-Response-Type", "json");
			UserInfo mUser = TBSqlite.getInstance().getUser();
			if (mUser != null) {
				TBLog.info("Session-User:" + mUser.get_id());
				conn.setRequestProperty("Session-Id", mUser.getSession_id());
				conn.setRequestProperty("Session-User", mUser.get_id());
			}

			// getOutputStream connects, so every request property has to be set before this line.
			DataOutputStream out = new DataOutputStream(
					conn.getOutputStream());
			// 要上传的参数
			StringBuilder data = new StringBuilder("");
			// 将要上传的内容写入流中
			if (key != null) {
				for (int i = 0; i < key.length; i++) {
					if (value[i] == null || "".equals(value[i])) {
						continue;
					}
					TBLog.info("key:" + key[i] + "    values:" + value[i]);
					// Keys {a,b} with values {"1 2","3"} give a=1+2&b=3 once the trailing '&' is
					// deleted below.
					data.append(key[i]).append("=")
							.append(URLEncoder.encode(value[i], "UTF-8"))
							.append("&");
				}
				if (data.length() > 0)
					data = data.deleteCharAt(data.length() - 1);
			}
			// getBytes uses the default charset; the text is already URL-encoded and so ASCII.
			out.write(data.toString().getBytes());
			// 刷新、关闭
			out.flush();
			out.close();

			// 建立和服务器间的实际连接
			conn.connect();
			// 检查服务器响应码
			if (conn.getResponseCode() != HttpStatus.SC_OK) {
				conn.disconnect();
				TBLog.info("reponseCode = " + conn.getResponseCode());
				throw new TBException(R.string.server_error_code,
						R.string.server_error);
			}
			// convertStreamToString closes this stream.
			InputStream is = conn.getInputStream(); // 读取服务器发回的数据
			return convertStreamToString(is); // 转换为字符串
		} catch (Exception e) {
			e.printStackTrace();
			if (conn != null)
				conn.disconnect();
			throw new TBException(R.string.server_error_code,
					R.string.server_error);
		}

	}

	/**
	 * 将输入流转为String类型
	 */
	public synchronized static String convertStreamToString(InputStream is) {
		// Reads line by line in the default charset and appends "\n" after each line, so "\r\n"
		// endings become "\n" and a non-empty result ends in "\n". After an IOException the text
		// read so far is returned, and the stream is closed in every case.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		TBLog.info(sb.toString());
		return sb.toString();
	}
}
