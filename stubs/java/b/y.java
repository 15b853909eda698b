// Stand-in for OkHttp's RequestBody under the shrunk name b.y the code was built against.
// Hands on to the served library com.squareup.okhttp3:okhttp:3.14.9 (okhttp3.RequestBody).
package b;

import okhttp3.RequestBody;

public final class y {

	final RequestBody body;

	private y(RequestBody body) {
		this.body = body;
	}

	/** RequestBody.create(contentType, content); a null type sends the text as UTF-8 without a Content-Type. */
	public static y a(t contentType, String content) {
		return new y(RequestBody.create(contentType == null ? null : contentType.mediaType, content));
	}
}
