/*
 * Stand-in for android.net.http.AndroidHttpClient, the platform's legacy HTTP client, which
 * android-all 15 no longer holds. It hands each request on to Apache httpclient 4.5. Only plain
 * http is registered: the platform's own org.apache.http classes break httpclient's TLS setup.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

public final class AndroidHttpClient {

	private final CloseableHttpClient mClient;

	private AndroidHttpClient(String userAgent) {
		mClient = HttpClients.custom()
				.setUserAgent(userAgent)
				.setConnectionManager(new BasicHttpClientConnectionManager(
						RegistryBuilder.<ConnectionSocketFactory>create()
								.register("http", PlainConnectionSocketFactory.getSocketFactory())
								.build()))
				.build();
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return mClient.execute(request);
	}

	public void close() {
		try {
			mClient.close();
		} catch (IOException e) {
			// nothing left to release
		}
	}
}
