// Stand-in for the UIDAI PID protobuf model (message Pid), which is not served by any registry.
// Encodes through the served library com.google.protobuf:protobuf-java (CodedOutputStream).
//
// Wire format (protobuf), message Pid:
//   1  ts    string
//   2  ver   string
//   3  wadh  string
//   4  bios  Bios  (message, see Bios.java)
//   5  pv    Pv    (message, see Pv.java)
// A field is written when it has been set (even to an empty value) and left out when it never was or
// was set to null. Fields are written in field-number order.
package uid.auth.pid.proto.model.messages;

import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

public final class Pid {

	private final String ts;
	private final String ver;
	private final String wadh;
	private final Bios bios;
	private final Pv pv;

	private Pid(Builder b) {
		ts = b.ts;
		ver = b.ver;
		wadh = b.wadh;
		bios = b.bios;
		pv = b.pv;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	int size() {
		int n = 0;
		if (ts != null) n += CodedOutputStream.computeStringSize(1, ts);
		if (ver != null) n += CodedOutputStream.computeStringSize(2, ver);
		if (wadh != null) n += CodedOutputStream.computeStringSize(3, wadh);
		if (bios != null) n += Wire.messageSize(4, bios.size());
		if (pv != null) n += Wire.messageSize(5, pv.size());
		return n;
	}

	void writeTo(CodedOutputStream out) throws IOException {
		if (ts != null) out.writeString(1, ts);
		if (ver != null) out.writeString(2, ver);
		if (wadh != null) out.writeString(3, wadh);
		if (bios != null) {
			Wire.messageHeader(out, 4, bios.size());
			bios.writeTo(out);
		}
		if (pv != null) {
			Wire.messageHeader(out, 5, pv.size());
			pv.writeTo(out);
		}
	}

	/** The encoded bytes (toByteArray). */
	public byte[] b() {
		byte[] bytes = new byte[size()];
		CodedOutputStream out = CodedOutputStream.newInstance(bytes);
		try {
			writeTo(out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		out.checkNoSpaceLeft();
		return bytes;
	}

	/** The PID block as XML, in the shape of the XML PID block (format 0), for the log. */
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder("<Pid");
		Wire.attribute(s, "ts", ts);
		Wire.attribute(s, "ver", ver);
		Wire.attribute(s, "wadh", wadh);
		s.append('>');
		if (bios != null) bios.appendXml(s);
		if (pv != null) pv.appendXml(s);
		return s.append("</Pid>").toString();
	}

	public static final class Builder {

		private String ts;
		private String ver;
		private String wadh;
		private Bios bios;
		private Pv pv;

		private Builder() {
		}

		public Builder setTs(String value) {
			ts = value;
			return this;
		}

		public Builder setVer(String value) {
			ver = value;
			return this;
		}

		public Builder setWadh(String value) {
			wadh = value;
			return this;
		}

		/** Takes the Bios as built at this call. */
		public Builder setBios(Bios.Builder value) {
			bios = value == null ? null : value.build();
			return this;
		}

		/** Takes the Pv as built at this call. */
		public Builder setPv(Pv.Builder value) {
			pv = value == null ? null : value.build();
			return this;
		}

		/** Builds the Pid (build). */
		public Pid e() {
			return new Pid(this);
		}
	}
}
