// Stand-in for OkHttp's Call under the shrunk name b.e the code was built against.
// Hands on to the served library com.squareup.okhttp3:okhttp:3.14.9 (okhttp3.Call, okhttp3.Callback).
package b;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class e {

	private final Call call;

	e(Call call) {
		this.call = call;
	}

	/** Call.enqueue: OkHttp's onResponse / onFailure reach callback.a(e, z) / callback.a(e, IOException). */
	public void a(final f callback) {
		call.enqueue(new Callback() {
			@Override
			public void onResponse(Call okCall, Response response) throws IOException {
				try (Response r = response) {
					callback.a(e.this, new z(r));
				}
			}

			@Override
			public void onFailure(Call okCall, IOException ex) {
				callback.a(e.this, ex);
			}
		});
	}
}
