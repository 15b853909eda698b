// Stand-in for the UIDAI PID protobuf model (message Bio), which is not served by any registry.
// Encodes through the served library com.google.protobuf:protobuf-java (CodedOutputStream, ByteString).
//
// Wire format (protobuf), message Bio:
//   1  type     enum BioType   (varint: FMR 0, FIR 1, FID 2)
//   2  posh     enum Position  (varint: the numbers in Position.java)
//   3  bs       string
//   4  content  bytes
// A field is written when it has been set (type FMR = 0 included) and left out when it never was or
// was set to null.
package uid.auth.pid.proto.model.messages;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;
import java.util.Base64;

public final class Bio {

	private final BioType type;
	private final Position posh;
	private final String bs;
	private final ByteString content;

	private Bio(Builder b) {
		type = b.type;
		posh = b.posh;
		bs = b.bs;
		content = b.content;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	int size() {
		int n = 0;
		if (type != null) n += CodedOutputStream.computeEnumSize(1, type.number);
		if (posh != null) n += CodedOutputStream.computeEnumSize(2, posh.number);
		if (bs != null) n += CodedOutputStream.computeStringSize(3, bs);
		if (content != null) n += CodedOutputStream.computeBytesSize(4, content);
		return n;
	}

	void writeTo(CodedOutputStream out) throws IOException {
		if (type != null) out.writeEnum(1, type.number);
		if (posh != null) out.writeEnum(2, posh.number);
		if (bs != null) out.writeString(3, bs);
		if (content != null) out.writeBytes(4, content);
	}

	void appendXml(StringBuilder s) {
		s.append("<Bio");
		Wire.attribute(s, "type", type);
		Wire.attribute(s, "posh", posh);
		Wire.attribute(s, "bs", bs);
		s.append('>');
		if (content != null) s.append(Base64.getEncoder().encodeToString(content.toByteArray()));
		s.append("</Bio>");
	}

	public static final class Builder {

		private BioType type;
		private Position posh;
		private String bs;
		private ByteString content;

		private Builder() {
		}

		public Builder setPosh(Position value) {
			posh = value;
			return this;
		}

		public Builder setType(BioType value) {
			type = value;
			return this;
		}

		public Builder setBs(String value) {
			bs = value;
			return this;
		}

		/** The content bytes (a ByteString, as com.google.b.e.a makes it). */
		public Builder setContent(ByteString value) {
			content = value;
			return this;
		}

		Bio build() {
			return new Bio(this);
		}
	}
}
