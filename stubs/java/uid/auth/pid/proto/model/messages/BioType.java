// Stand-in for the UIDAI PID protobuf model (enum BioType), which is not served by any registry.
// Encoded as a protobuf varint of the number below (Bio field 1): FMR 0, FIR 1, FID 2.
package uid.auth.pid.proto.model.messages;

public enum BioType {
	FMR(0),
	FIR(1),
	FID(2);

	final int number;

	BioType(int number) {
		this.number = number;
	}
}
