/**
 * All fields start at zero except state, which starts at 2.
 */
public class PlayerState {
	static boolean voidFlag = false;
	
	int dx = 0;
	int dy = 0;
	int x;
	int y = 0;
	int frame = 0;
	byte kind;
	int flipMode = 0;
	byte state = 2;
	boolean onScreen;
	long actionTick;
	int minX;
	int maxX;
	byte health;
	long stepTick = 0;
	int stepDelay = 0;

	public PlayerState(int kind) {
		// The argument is narrowed to a byte, so values outside -128..127 wrap.
		this.kind = (byte) kind;
	}
}
