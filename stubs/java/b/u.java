// Stand-in for OkHttp's OkHttpClient and OkHttpClient.Builder under the shrunk names b.u and b.u.a_2
// the code was built against. Hands on to the served library com.squareup.okhttp3:okhttp:3.14.9
// (okhttp3.OkHttpClient).
package b;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class u {

	final OkHttpClient client;

	public u() {
		this(new OkHttpClient());
	}

	u(OkHttpClient client) {
		this.client = client;
	}

	/** OkHttpClient.newBuilder */
	public a_2 x() {
		return new a_2(client.newBuilder());
	}

	/** OkHttpClient.newCall */
	public e a(x request) {
		return new e(client.newCall(request.request));
	}

	public static class a_2 {

		private final OkHttpClient.Builder builder;

		public a_2() {
			this(new OkHttpClient.Builder());
		}

		a_2(OkHttpClient.Builder builder) {
			this.builder = builder;
		}

		/** Builder.sslSocketFactory */
		public a_2 a(SSLSocketFactory sslSocketFactory, X509TrustManager trustManager) {
			builder.sslSocketFactory(sslSocketFactory, trustManager);
			return this;
		}

		/** Builder.hostnameVerifier */
		public a_2 a(HostnameVerifier hostnameVerifier) {
			builder.hostnameVerifier(hostnameVerifier);
			return this;
		}

		/** Builder.connectTimeout */
		public a_2 a(long timeout, TimeUnit unit) {
			builder.connectTimeout(timeout, unit);
			return this;
		}

		/** Builder.readTimeout */
		public a_2 b(long timeout, TimeUnit unit) {
			builder.readTimeout(timeout, unit);
			return this;
		}

		/** Builder.build */
		public u a() {
			return new u(builder.build());
		}
	}
}
