// Stand-in for OkHttp's Request and Request.Builder under the shrunk names b.x and b.x.a_2 the code
// was built against. Hands on to the served library com.squareup.okhttp3:okhttp:3.14.9 (okhttp3.Request).
package b;

import okhttp3.Request;

public final class x {

	final Request request;

	private x(Request request) {
		this.request = request;
	}

	public static final class a_2 {

		private final Request.Builder builder = new Request.Builder();

		/** Request.Builder.url */
		public a_2 a(String url) {
			builder.url(url);
			return this;
		}

		/** Request.Builder.post */
		public a_2 a(y body) {
			builder.post(body.body);
			return this;
		}

		/** Request.Builder.build */
		public x a() {
			return new x(builder.build());
		}
	}
}
