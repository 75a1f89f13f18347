// Stand-in for android.net.http.AndroidHttpClient (Apache HTTP legacy library, absent from
// android-all 15): Apache httpclient 4.5's DefaultHttpClient with the app's user agent.
// NetworkGet names it only on SDK < 9.
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient extends DefaultHttpClient {

	public static AndroidHttpClient newInstance(String userAgent) {
		AndroidHttpClient client = new AndroidHttpClient();
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
		return client;
	}
}
