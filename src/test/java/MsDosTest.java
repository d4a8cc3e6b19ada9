import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MsDosTest {
	@Test
	public void okBootsTheImageNamedInTheBoxAndDestroyAppClosesIt() throws Exception {
		TextBox box = Phone.start();
		assertEquals("Образ дискеты:", box.getTitle());
		assertEquals("file:///e:/floppy.img", box.getString());
		Phone.ok(box, box.getString());
		assertSame(Ms_Dos.canv, Phone.display().getCurrent());
		// the boot sector prints through INT 10h, works out 1234 and reads sectors out of order
		Phone.waitFor(3, "T1H1S5 T0H1S1 T0H0S2 T2H0S18 T0H0S2");
		assertEquals("Boot ok", Phone.row(0));
		assertEquals("1234 far!", Phone.row(1));
		assertEquals("rep movsb", Phone.row(2));
		// the B in the top left cell is drawn with the font the ROM took from console-data
		Image screen = Image.createImage(Ms_Dos.canv.getWidth(), Ms_Dos.canv.getHeight());
		Ms_Dos.canv.paint(screen.getGraphics());
		// One 8 x 12 character cell, in pixels.
		int[] cell = new int[8 * 12];
		screen.getRGB(cell, 0, 8, 0, 0, 8, 12);
		byte[] font = Files.readAllBytes(Paths.get("target/font.psf"));
		// The font has a 4-byte header and 12 bytes per glyph, top row first, with bit 7 leftmost.
		// A pixel counts as lit when any RGB bit is set.
		for (int i = 0; i < cell.length; i++)
			assertEquals((font[4 + 'B' * 12 + i / 8] << i % 8 & 0x80) != 0,
					(cell[i] & 0xFFFFFF) != 0);

		// The stream is held before destroyApp so that it can be shown to be closed afterwards.
		DataInputStream image = Emul.dis;
		MIDletBridge.getMIDletAccess().destroyApp(true);
		assertNull(Emul.mem);
		try {
			image.read();
			fail("the image is still open");
		} catch (IOException e) {
		}
	}
}
