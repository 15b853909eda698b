// Stand-in for OkHttp's Callback under the shrunk name b.f the code was built against.
// Adapted to the served library com.squareup.okhttp3:okhttp:3.14.9 (okhttp3.Callback) by b.e.
package b;

import java.io.IOException;

public interface f {

	/** Callback.onResponse */
	void a(e call, z response) throws IOException;

	/** Callback.onFailure */
	void a(e call, IOException failure);
}
