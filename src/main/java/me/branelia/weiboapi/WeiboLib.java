/*
 * Sends requests to the Weibo API host and hands each JSON object reply to a callback on the main
 * thread. get, post and fetchAccessToken build a request and start a WeiboWorker. The worker runs
 * the request on its own thread with a fresh HTTP client, accepts only status 200 with a JSON
 * object body, and posts either the result or the exception to a main-looper Handler. Workers stay
 * in the shared workers list from start until their callback has run. The multipart post wraps the
 * caller's callback so that the file streams it opened are closed on either outcome.
 */
package me.branelia.weiboapi;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import me.branelia.qiniu.utils.InputStreamAt;
import me.branelia.qiniu.utils.MultipartEntity;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class WeiboLib {
	/**
	 * Each request ends in exactly one of these calls. Calls made through a worker run on the main
	 * thread. Encoding or file errors hit before a worker starts call onFailure directly on the
	 * caller's thread.
	 */
	public interface WeiboCallback {
		public void onSuccess(JsonObject jsonObj); // json对象
		public void onFailure(Exception e); // 异常
	}

	/**
	 * Public and mutable: every URL built below puts this host in front of the given path, so
	 * changing it redirects all later requests.
	 */
	public static String WEIBO_DOMAIN = "api.weibo.com";
	
	// singleton
	private static WeiboLib _defaultWeibo = null;
	/**
	 * Synchronized so that two threads calling at the same moment cannot each create an instance.
	 */
	public static synchronized WeiboLib defaultWeibo() {
		if (_defaultWeibo == null) {
			_defaultWeibo = new WeiboLib();
		}
		return _defaultWeibo;
	}
	
	/**
	 * Wraps one request and its callback. start is meant to be called once, because it both
	 * prepares the delivery Handler and spawns the network thread.
	 */
	class WeiboWorker implements Runnable {
        private HttpUriRequest request;
        private WeiboCallback  callback;
        private Thread thread;
        private Handler handler;
        public WeiboWorker(HttpUriRequest request, WeiboCallback callback) {
            this.request   = request;
            this.callback  = callback;
        }
        public void finish() {
            workers.remove(this);
        }
        public void  start() {
            workers.add(this);
            // The Handler is tied to the main looper, so callbacks reach the UI thread whichever
            // thread called start. what 1 carries the JsonObject and what -1 carries the
            // exception.
            handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == 1)
                        callback.onSuccess((JsonObject)(msg.obj));
                    else if (msg.what == -1)
                        callback.onFailure((Exception)(msg.obj));
                    // Runs after the callback, so the worker stays listed until delivery is
                    // complete.
                    finish();
                    return true;
                }
            });
            // The handler is assigned before the thread starts, because run sends every outcome
            // through it.
            thread = new Thread(this);
            thread.start();
        }
        @Override
        public void run() {
            try {
            	SchemeRegistry reg =new SchemeRegistry(); 
            	                                                      
            	SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            	 
            	// Plain and TLS sockets are registered on their default ports, so the client
            	// accepts both schemes. Every URL built in this class uses https.
            	reg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            	reg.register(new Scheme("https", sf, 443)); 
            	
            	HttpParams params = new BasicHttpParams();
            	params.setParameter("userAgent", "Branelia_For_Android_0.1");
            	
            	// A new single-connection manager is made for each request, so workers never share
            	// a connection. It is shut down once the body has been read, or when the status is
            	// not 200.
            	SingleClientConnManager mgr = new SingleClientConnManager(params,reg);
            	 
            	DefaultHttpClient client = new DefaultHttpClient(mgr,params);
            	
                HttpResponse response = client.execute(this.request);
                int nStatusCode = response.getStatusLine().getStatusCode();
                // For example, a 400 reply becomes the message "weibo response status code = 400"
                // and is delivered to onFailure.
                if (nStatusCode != 200) {
                    mgr.shutdown();
                    throw new Exception(String.format("weibo response status code = %d", nStatusCode));
                }
                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    throw new Exception("weibo response = null");
                }
                String jsonStr = EntityUtils.toString(response.getEntity());
                mgr.shutdown();
                // A body that parses to an array or a primitive is rejected. Malformed JSON throws
                // from the parser and lands in the same catch.
                JsonElement element = new JsonParser().parse(jsonStr);
                if (!element.isJsonObject()) {
                    throw new Exception(String.format("weibo response error \"%s\"", element.toString()));
                }
                this.handler.obtainMessage(1, element.getAsJsonObject()).sendToTarget(); // OK
            } catch (Exception e) {
                // Every failure is routed through the handler, including the exceptions thrown
                // above and any I/O errors.
                this.handler.obtainMessage(-1, e).sendToTarget(); // Error
            }
        }
    };
	/**
	 * Holds started workers until their callback has run. Workers are added on the calling thread
	 * and removed on the main thread.
	 */
	private ArrayList<WeiboWorker> workers = new ArrayList<WeiboWorker>();

	private String accessToken = null;

	public void setAccessToken(String token) {
		accessToken = token;
	}

	// HTTP GET fro weibo.com
    //TODO: add token to request
	public void get(String url, Hashtable<String, String> params, final WeiboCallback callback) {
		ArrayList<BasicNameValuePair> http_params = new ArrayList<BasicNameValuePair>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            http_params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        // params must be non-null. Hashtable fixes no order, so the order of the query parameters
        // can vary between calls.
        String querystring = URLEncodedUtils.format(http_params, "UTF-8");
        
		HttpGet request = new HttpGet(String.format("https://%s%s?%s", WEIBO_DOMAIN, url, querystring));
		new WeiboWorker(request, callback).start();
	}

	// HTTP POST fro weibo.com
	public void post(String url, Hashtable<String, String> params, final WeiboCallback callback) {
		HttpPost request = new HttpPost(String.format("https://%s%s", WEIBO_DOMAIN, url));
		ArrayList<BasicNameValuePair> http_params = new ArrayList<BasicNameValuePair>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            http_params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        try {
            // The body is form-encoded as UTF-8. If that fails, the caller is told at once and no
            // worker starts.
            request.setEntity(new UrlEncodedFormEntity(http_params, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            callback.onFailure(e);
            return;
        }
		new WeiboWorker(request, callback).start();
	}
	
	/**
	 * Each entry in params becomes a multipart field. Each entry in files maps a part name to a
	 * file path, and that file is opened and streamed as the part.
	 */
	public void post(String url, Hashtable<String, String> params, Hashtable<String, String> files, final WeiboCallback callback) {
        HttpPost request = new HttpPost(String.format("https://%s%s", WEIBO_DOMAIN, url));
        
        // 必须多部分编码
        MultipartEntity entity = new MultipartEntity();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            entity.addField(entry.getKey(), entry.getValue());
        }
        
        // 处理文件
        final ArrayList<InputStreamAt> ary_isa = new ArrayList<InputStreamAt>();
        // If any file cannot be opened, the streams already opened are closed and onFailure runs
        // on the caller's thread, with no request sent.
        try {
            for (Map.Entry<String, String> entry : files.entrySet()) {
                String filename = entry.getValue();
                InputStreamAt isa = new InputStreamAt(new File(filename));
                // add
                ary_isa.add(isa);
                // The full path is also used as the part's file name.
                entity.addFile(entry.getKey(), null, filename, isa);
            }
            request.setEntity(entity);
        } catch (Exception e) {
            // clear
            for (InputStreamAt isa : ary_isa) { isa.close(); }
            // callback
            callback.onFailure(e);
            return;
        }
        
        // The streams must stay open while the worker sends the body, so they are closed only in
        // these callbacks. The closing happens on the main thread, before the result is passed on.
        new WeiboWorker(request, new WeiboCallback() {
            @Override
            public void onSuccess(JsonObject jsonRet) {
                // clear
                for (InputStreamAt isa : ary_isa) { isa.close(); }
                // callback
                callback.onSuccess(jsonRet);
            }

            @Override
            public void onFailure(Exception e) {
                // clear
                for (InputStreamAt isa : ary_isa) { isa.close(); }
                // callback
                callback.onFailure(e);
            }
        }).start();
	}
	
	/**
	 * Exchanges an OAuth authorization code for a token using the authorization_code grant. The
	 * JSON reply goes to the callback unchanged, and nothing here stores the token; setAccessToken
	 * is a separate call.
	 */
	public void fetchAccessToken( String code,  String appKey, String appSecret, String redirect_url, final WeiboCallback callback) {
        String url  = String.format("https://%s%s", WEIBO_DOMAIN, "/oauth2/access_token");
        Log.d("Branelia_fetchAccessToken", "url="+url);
        HttpPost request = new HttpPost(url);
        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("client_id", appKey));
        params.add(new BasicNameValuePair("client_secret", appSecret));
        params.add(new BasicNameValuePair("grant_type", "authorization_code"));
        params.add(new BasicNameValuePair("code", code));
        params.add(new BasicNameValuePair("redirect_uri", redirect_url));
        try {
            request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
        	Log.d("Branelia_WeiboLib_fetchAccessToken", "unsupportedencodingexception e= %s "+e.toString());
            callback.onFailure(e);
            return;
        }
        Log.d("Branelia_WeiboLib_fetchAccessToken", "request = "+request.toString());
        new WeiboWorker(request, callback).start();
	}
	
}
