// Stand-in for the UIDAI PID protobuf model (message Bios), which is not served by any registry.
// Encodes through the served library com.google.protobuf:protobuf-java (CodedOutputStream).
//
// Wire format (protobuf), message Bios:
//   1  dih  string
//   2  bio  Bio  (message, repeated, in the order added; see Bio.java)
// A field is written when it has been set and left out when it never was or was set to null.
package uid.auth.pid.proto.model.messages;

import com.google.protobuf.CodedOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Bios {

	private final String dih;
	private final List<Bio> bios;

	private Bios(String dih, List<Bio> bios) {
		this.dih = dih;
		this.bios = bios;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	int size() {
		int n = dih == null ? 0 : CodedOutputStream.computeStringSize(1, dih);
		for (Bio bio : bios) n += Wire.messageSize(2, bio.size());
		return n;
	}

	void writeTo(CodedOutputStream out) throws IOException {
		if (dih != null) out.writeString(1, dih);
		for (Bio bio : bios) {
			Wire.messageHeader(out, 2, bio.size());
			bio.writeTo(out);
		}
	}

	void appendXml(StringBuilder s) {
		s.append("<Bios");
		Wire.attribute(s, "dih", dih);
		s.append('>');
		for (Bio bio : bios) bio.appendXml(s);
		s.append("</Bios>");
	}

	public static final class Builder {

		private String dih;
		private final List<Bio> bios = new ArrayList<>();

		private Builder() {
		}

		public Builder setDih(String value) {
			dih = value;
			return this;
		}

		/** Adds the Bio as built at this call. */
		public Builder addBio(Bio.Builder value) {
			bios.add(value.build());
			return this;
		}

		Bios build() {
			return new Bios(dih, new ArrayList<>(bios));
		}
	}
}
