// Stand-in for the UIDAI PID protobuf model (message Pv), which is not served by any registry.
// Encodes through the served library com.google.protobuf:protobuf-java (CodedOutputStream).
//
// Wire format (protobuf), message Pv:
//   1  otp  string
// The field is written when it has been set and left out when it never was or was set to null.
package uid.auth.pid.proto.model.messages;

import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

public final class Pv {

	private final String otp;

	private Pv(String otp) {
		this.otp = otp;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	int size() {
		return otp == null ? 0 : CodedOutputStream.computeStringSize(1, otp);
	}

	void writeTo(CodedOutputStream out) throws IOException {
		if (otp != null) out.writeString(1, otp);
	}

	void appendXml(StringBuilder s) {
		s.append("<Pv");
		Wire.attribute(s, "otp", otp);
		s.append("/>");
	}

	public static final class Builder {

		private String otp;

		private Builder() {
		}

		public Builder setOtp(String value) {
			otp = value;
			return this;
		}

		Pv build() {
			return new Pv(otp);
		}
	}
}
