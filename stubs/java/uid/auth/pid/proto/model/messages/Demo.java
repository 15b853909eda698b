// Stand-in for the UIDAI PID protobuf model (message Demo), which is not served by any registry.
// The code only makes a builder (Demo.newBuilder()) and sets nothing on it, and Pid has no Demo
// field here: Demo has no fields and nothing of it reaches the encoded PID block.
package uid.auth.pid.proto.model.messages;

public final class Demo {

	private Demo() {
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {

		private Builder() {
		}
	}
}
