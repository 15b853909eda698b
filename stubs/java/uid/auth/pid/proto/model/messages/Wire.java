// Part of the stand-in for the UIDAI PID protobuf model: shared helpers for the messages' encoding
// through the served library com.google.protobuf:protobuf-java (CodedOutputStream) and their XML text.
package uid.auth.pid.proto.model.messages;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;

final class Wire {

	private Wire() {
	}

	/** Size of an embedded message field: tag, length, body. */
	static int messageSize(int field, int bodySize) {
		return CodedOutputStream.computeTagSize(field) + CodedOutputStream.computeUInt32SizeNoTag(bodySize) + bodySize;
	}

	static void messageHeader(CodedOutputStream out, int field, int bodySize) throws IOException {
		out.writeTag(field, WireFormat.WIRETYPE_LENGTH_DELIMITED);
		out.writeUInt32NoTag(bodySize);
	}

	static void attribute(StringBuilder s, String name, Object value) {
		if (value == null) return;
		s.append(' ').append(name).append("=\"").append(value.toString()
				.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"))
				.append('"');
	}
}
