// Stand-in for the UIDAI PID protobuf model (enum Position), which is not served by any registry.
// Encoded as a protobuf varint of the number below (Bio field 2). The finger numbers are the ones
// SgiCapture maps the posh names to (LEFT_INDEX 3 .. RIGHT_THUMB 12, UNKNOWN 13); FACE is 14.
package uid.auth.pid.proto.model.messages;

public enum Position {
	LEFT_INDEX(3),
	LEFT_LITTLE(4),
	LEFT_MIDDLE(5),
	LEFT_RING(6),
	LEFT_THUMB(7),
	RIGHT_INDEX(8),
	RIGHT_LITTLE(9),
	RIGHT_MIDDLE(10),
	RIGHT_RING(11),
	RIGHT_THUMB(12),
	UNKNOWN(13),
	FACE(14);

	final int number;

	Position(int number) {
		this.number = number;
	}

	/** The Position with that number, or null when there is none. */
	public static Position forNumber(int number) {
		for (Position p : values()) {
			if (p.number == number) return p;
		}
		return null;
	}
}
