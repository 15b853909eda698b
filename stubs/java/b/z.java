// Stand-in for OkHttp's Response under the shrunk name b.z the code was built against.
// Hands on to the served library com.squareup.okhttp3:okhttp:3.14.9 (okhttp3.Response).
package b;

import okhttp3.Response;
import okhttp3.ResponseBody;

public final class z {

	private final Response response;

	z(Response response) {
		this.response = response;
	}

	/** Response.isSuccessful */
	public boolean c() {
		return response.isSuccessful();
	}

	/** Response.message */
	public String e() {
		return response.message();
	}

	/** Response.body */
	public aa f() {
		ResponseBody body = response.body();
		return body == null ? null : new aa(body);
	}

	@Override
	public String toString() {
		return response.toString();
	}
}
