/**
 * All counters start at zero except byteCounter, which starts at 2.
 */
public class PlayerState {
	static boolean voidFlag = false;
	
	int caseCounter = 0;
	int tryCounter = 0;
	int doCounter;
	int ifCounter = 0;
	int forCounter = 0;
	byte longByte;
	int nullCounter = 0;
	byte byteCounter = 2;
	boolean newFlag;
	long gotoTicks;
	int aCounter;
	int elseCounter;
	byte intByte;
	long charTicks = 0;
	int bCounter = 0;

	public PlayerState(int i) {
		// The argument is narrowed to a byte, so values outside -128..127 wrap.
		longByte = (byte) i;
	}
}
