// Stand-in for OkHttp's ResponseBody under the shrunk name b.aa (the type b.z.f() returns).
// Hands on to the served library com.squareup.okhttp3:okhttp:3.14.9 (okhttp3.ResponseBody).
package b;

import java.io.IOException;

import okhttp3.ResponseBody;

public final class aa {

	private final ResponseBody body;

	aa(ResponseBody body) {
		this.body = body;
	}

	/** ResponseBody.string: the whole body as text. */
	public String d() throws IOException {
		return body.string();
	}
}
