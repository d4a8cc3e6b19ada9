import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The keypad as the host gives it: the booted sector echoes each INT 16h key. */
public class KeypadTest {
	@BeforeClass
	public static void boot() throws Exception {
		Phone.boot("file:///e:/floppy.img");
		Phone.waitFor(3, "T1H1S5");
	}

	static int word(int addr) {
		return Emul.mem[addr] & 0xFF | (Emul.mem[addr + 1] & 0xFF) << 8;
	}

	@Test
	public void eachTapGivesOneKey() throws Exception {
		// GAME_A, UP, GAME_B, LEFT, FIRE, RIGHT, GAME_C, DOWN, GAME_D
		int[] keys = {'1', -1, '3', -3, -5, -4, '7', -2, '9'};
		int[] words = {0x011B, 0x4800, 0x1579, 0x4B00, 0x1C0D, 0x4D00, 0x316E, 0x5000, 0x3920};
		// The word at 0500h is the offset from 0500h of the last stored key word. Each tap adds 2
		// and stores one word there.
		int count = word(0x500);
		for (int i = 0; i < keys.length; i++) {
			Phone.tap(keys[i]);
			assertEquals(count + 2 * i + 2, word(0x500));
			assertEquals(words[i], word(0x500 + count + 2 * i + 2));
		}
	}

	@Test
	public void keyZeroPausesAndArrowsMoveTheView() throws Exception {
		Phone.tap('0');
		assertFalse(Emul.running);
		// Arrow taps while paused shift the view: RIGHT gives viewX -1, UP gives viewY 1.
		Phone.tap(-4);
		assertEquals(-1, Emul.viewX);
		Phone.tap(-1);
		assertEquals(1, Emul.viewY);
		Phone.tap('0');
		assertTrue(Emul.running);
	}
}
