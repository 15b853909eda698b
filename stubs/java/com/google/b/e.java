// Stand-in for protobuf's ByteString under the shrunk name com.google.b.e the code was built against.
// Hands on to the served library com.google.protobuf:protobuf-java (com.google.protobuf.ByteString).
package com.google.b;

import com.google.protobuf.ByteString;

public final class e {

	private e() {
	}

	/** ByteString.copyFrom */
	public static ByteString a(byte[] bytes) {
		return ByteString.copyFrom(bytes);
	}
}
