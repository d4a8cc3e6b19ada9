import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs Ms_Dos in MicroEmulator's Headless host, with the host's own command and key paths, and
 * reads the emulated screen. Each test class gets a JVM of its own, so it starts the MIDlet once.
 */
class Phone {
	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Starts the MIDlet, with the test image at file:///e:/floppy.img, and returns its box. */
	static TextBox start() throws Exception {
		File home = new File("target/home").getAbsoluteFile();
		File disk = new File(home, ".microemulator/filesystem/e:");
		disk.mkdirs();
		Files.copy(new File("target/test-classes/floppy.img").toPath(),
				new File(disk, "floppy.img").toPath(), StandardCopyOption.REPLACE_EXISTING);
		System.setProperty("user.home", home.getPath());
		// Headless.main runs on its own thread so the test can go on polling for the box.
		new Thread(() -> Headless.main(new String[] {"--usesystemclassloader",
				"--impl", "org.microemu.cldc.file.FileSystem", "Ms_Dos"})).start();
		// The MIDlet access and display appear some time after start; null keeps the poll going.
		return (TextBox) until(() -> MIDletBridge.getMIDletAccess() == null
				|| display() == null ? null : display().getCurrent());
	}

	/** Starts the MIDlet and presses Ok with the image name typed in the box. */
	static void boot(String image) throws Exception {
		ok(start(), image);
	}

	static void ok(TextBox box, String image) throws Exception {
		box.setString(image);
		display().commandAction(new Command("Ok", Command.SCREEN, 1), box);
		// Returns once the Ok handler has made the canvas.
		until(() -> Ms_Dos.canv);
	}

	/** Row y of the 80 x 25 text page in video memory. */
	static String row(int y) {
		StringBuilder s = new StringBuilder();
		// The text page is at B8000h, 160 bytes per row, with the character at the even byte.
		for (int x = 0; x < 80; x++)
			s.append((char) Emul.mem[0xB8000 + y * 160 + x * 2]);
		// trim drops blanks and zero bytes at both ends, so an empty row reads as "".
		return s.toString().trim();
	}

	static void waitFor(int y, String text) throws Exception {
		until(() -> row(y).startsWith(text) ? text : null);
	}

	/** A press and release of a key, as the phone's keypad gives them. */
	static void tap(int key) throws Exception {
		display().keyPressed(key);
		// The pauses give the emulator thread time to take the press, the release and the key.
		Thread.sleep(50);
		display().keyReleased(key);
		Thread.sleep(300);
	}

	static <T> T until(Callable<T> value) throws Exception {
		// Up to 200 polls, 50 ms apart, about 10 s; null means not ready yet.
		for (int i = 0; i < 200; i++) {
			T v = value.call();
			if (v != null)
				return v;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
