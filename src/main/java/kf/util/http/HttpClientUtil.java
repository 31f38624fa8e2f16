/*
 * Sends HTTP GET requests through one static client backed by a multi-threaded connection manager.
 * It builds the query string from a string map and returns up to the first 1024 bytes of a 2xx
 * response body as a string, otherwise null.
 */
package kf.util.http;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import kf.util.BytesUtil;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

public class HttpClientUtil
{
	
	/**
	 * The shared static client's timeouts are set once, in the static initializer below.
	 */
	public HttpClientUtil()
	{
	}
	
	private static final HttpClient client = new HttpClient(new MultiThreadedHttpConnectionManager());
	private static final Logger logger = Logger.getLogger(HttpClientUtil.class);
	
	// The static doGet is used without an instance, so the shared client gets its timeouts here.
	static
	{
		client.getHttpConnectionManager().getParams().setConnectionTimeout(30000);
		client.getHttpConnectionManager().getParams().setSoTimeout(30000);
	}
	
	/**
	 * params must not be null, since its size sets the array length. An IOException from sending
	 * the request or reading the body reaches the caller.
	 */
	public static String doGet(String url, Map<String, String> params) throws IOException
	{
		GetMethod get = new GetMethod(url);
	    NameValuePair[] query = new NameValuePair[params.size()];
	    int i = 0;
	    // Pairs enter the query in the map's iteration order.
	    for(Map.Entry<String, String> entry : params.entrySet())
	    {
	    	String key = entry.getKey();
	    	String value = entry.getValue();
	    	query[i] = new NameValuePair(key, value);
	    	i += 1;
	    }
	    get.setQueryString(query);
	    logger.info("http method : " + get);
	    try
	    {
		    int result = client.executeMethod(get);
		    logger.info("http resultcode : " + result);
		    if ((result < 200) || (300 <= result))
		    {
		    	return null;
		    }
		    // only the first 1024 bytes of the body are read
		    byte[] buf = new byte[1024];
		    InputStream is = new BufferedInputStream(get.getResponseBodyAsStream());
		    int readDone = 0;
		    // One read may return fewer bytes than asked, so reading repeats until the buffer is
		    // full or the stream ends; a 300-byte body ends with readDone at 300.
		    while (readDone < buf.length)
		    {
		    	int read = is.read(buf, readDone, buf.length - readDone);
		    	if (read < 0)
		    	{
		    		break;
		    	}
		    	readDone += read;
		    }
		    String response = BytesUtil.bytes2Str(buf, 0, readDone);
		    logger.info("response : " + response);
		    return response;
	    }
	    finally
	    {
	    	// Runs on every path, including the null return and exceptions, so the connection goes
	    	// back to the shared manager.
	    	get.releaseConnection();
	    }
	}

}
