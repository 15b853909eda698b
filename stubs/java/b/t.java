// Stand-in for OkHttp's MediaType under the shrunk name b.t the code was built against.
// Hands on to the served library com.squareup.okhttp3:okhttp:3.14.9 (okhttp3.MediaType).
package b;

import okhttp3.MediaType;

public final class t {

	final MediaType mediaType;

	private t(MediaType mediaType) {
		this.mediaType = mediaType;
	}

	/** MediaType.parse: null when the text is no valid media type. */
	public static t a(String text) {
		MediaType parsed = MediaType.parse(text);
		return parsed == null ? null : new t(parsed);
	}
}
