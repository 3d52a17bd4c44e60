// Stand-in for android.net.http.AndroidHttpClient (removed from the Android SDK): hands on to Apache httpclient 4.5.
package android.net.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * An HTTP client with the user agent it is created with, 60 second timeouts and no redirects, as the
 * Android one has. The connection manager is given explicitly: android-all carries old copies of
 * org.apache.http.conn.ssl classes that clash with httpclient 4.5's own TLS socket factory, so TLS
 * goes through the platform's javax.net.ssl directly.
 */
public final class AndroidHttpClient {
	private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

	private final CloseableHttpClient delegate;

	private AndroidHttpClient(CloseableHttpClient delegate) {
		this.delegate = delegate;
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(SOCKET_OPERATION_TIMEOUT)
				.setSocketTimeout(SOCKET_OPERATION_TIMEOUT)
				.setRedirectsEnabled(false)
				.build();
		PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory())
						.register("https", new TlsSocketFactory())
						.build());
		return new AndroidHttpClient(HttpClientBuilder.create()
				.setUserAgent(userAgent)
				.setDefaultRequestConfig(config)
				.setConnectionManager(connections)
				.build());
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return delegate.execute(request);
	}

	public void close() {
		try {
			delegate.close();
		} catch (IOException e) {
			// nothing left to release
		}
	}

	/** TLS over the platform's default SSL socket factory, checking the host name against the certificate. */
	private static final class TlsSocketFactory implements LayeredConnectionSocketFactory {
		@Override
		public Socket createSocket(HttpContext context) {
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			Socket sock = socket != null ? socket : createSocket(context);
			if (localAddress != null) {
				sock.bind(localAddress);
			}
			sock.connect(remoteAddress, connectTimeout);
			return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
			SSLParameters parameters = ssl.getSSLParameters();
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(parameters);
			ssl.startHandshake();
			return ssl;
		}
	}
}
