/*
 * Checks the CPU core and the ROM's disk, video and keyboard services by assembling small programs
 * with nasm and stepping them one instruction at a time. The class setup boots with an image name
 * that opens nothing and waits for the ROM's retry message. It then stops the emulator thread, so
 * only the test steps the CPU. Each run call loads new code and resets registers and flags, but
 * memory carries over, so one run can read what an earlier run wrote. Assertions read registers
 * and flags straight from Emul's static fields, and the screen through Phone.row.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/** 8086 rules and the ROM's services through Emul.step, on the machine started with no image. */
public class CpuTest {
	@BeforeClass
	public static void boot() throws Exception {
		// No file exists at this name, so the ROM finds no image and prints its retry message on
		// row 0.
		Phone.boot("file:///e:/none.img");
		Phone.waitFor(0, "No floppy image, retrying");
		// The emulator thread ends, as after destroyApp, and the test steps the CPU itself.
		byte[] mem = Emul.mem;
		Emul.mem = null;
		// Joining waits until the thread has really stopped, so no second thread steps the CPU
		// while a test runs.
		Ms_Dos.canv.thread.join();
		Emul.mem = mem;
	}

	/** Assembles the code (';' ends a line) at 1000:0000, with DS = ES = 2000h, SS = 3000h. */
	static void run(String code) throws Exception {
		// The binary goes next to the source under the same name plus ".bin".
		Path src = Files.createTempFile("cpu", ".asm"), bin = Paths.get(src + ".bin");
		// The "cpu 8086" directive makes nasm reject any later instruction. Because ';' becomes a
		// newline, test code cannot hold assembler comments.
		Files.write(src, ("cpu 8086\n" + code.replace(';', '\n') + "\n").getBytes());
		// nasm must be on the PATH and exit with 0. inheritIO shows its error messages in the test
		// output.
		assertEquals(0, new ProcessBuilder("nasm", "-o", bin.toString(), src.toString())
				.inheritIO().start().waitFor());
		byte[] b = Files.readAllBytes(bin);
		// Linear 10000h is 1000h * 16, so the flat binary starts at CS:0000.
		System.arraycopy(b, 0, Emul.mem, 0x10000, b.length);
		// Segments are ordered ES, CS, SS, DS, as in the 8086 register encoding.
		Emul.segs = new int[] {0x2000, 0x1000, 0x3000, 0x2000};
		// regs follows the 8086 order AX, CX, DX, BX, SP, BP, SI, DI, so index 4 is SP.
		Emul.regs[4] = 0xFFFE;
		// Clearing the flags also clears DF, so a std in one run does not reverse the string steps
		// of the next.
		Emul.Flags = 0;
		Emul.IP = 0;
		Emul.PC = 0x10000;
		// The loop stops only once execution falls off the end of the code in segment 1000h. While
		// a service runs inside the ROM, CS differs, so an IP equal to the code length there does
		// not end the run. The bitwise | evaluates both tests.
		for (int i = 0; Emul.IP != b.length | Emul.segs[1] != 0x1000; i++) {
			// A limit of 100000 steps turns an endless loop into a failure.
			assertTrue("ran away", i < 100000);
			Ms_Dos.canv.step();
		}
	}

	static int ax() {
		return Emul.regs[0];
	}

	static boolean flag(int f) {
		return (Emul.Flags & f) != 0;
	}

	@Test
	public void diskStatus() throws Exception {
		assertSame(Ms_Dos.canv, Phone.display().getCurrent());
		assertNull(Emul.dis);
		// AH=02h reads AL=1 sector at cylinder 0, sector 1, head 0, drive 0 into ES:0. With no
		// image this sets CF and returns status 20h in AH.
		run("mov ax, 0201h; mov cx, 1; xor dx, dx; xor bx, bx; int 13h");
		assertTrue(flag(Emul.CF));
		assertEquals(0x20, ax() >> 8);
		// after a failed read, a verify and the drive's geometry report no error
		run("mov ah, 4; int 13h; mov si, ax; mov ax, 0201h; int 13h; mov ah, 8; xor dl, dl; int 13h");
		assertEquals(0, Emul.regs[6] >> 8);
		assertEquals(0, ax() >> 8);
		// In 4F12h, CH=4Fh is the last cylinder (79) and CL=12h gives 18 sectors per track.
		assertEquals(0x4F12, Emul.regs[1]);
		// an empty name opens nothing and throws nothing
		Ms_Dos.imgName = "";
		Ms_Dos.openImage();
		assertNull(Emul.dis);
		// and so does a read after one past the image's end
		Ms_Dos.imgName = "/floppy.img";
		Ms_Dos.openImage();
		// CX=5001h asks for cylinder 50h (80), one past the last cylinder 79. The second read of
		// cylinder 0, sector 1 then returns AH=0 and AL=1 sector.
		run("mov ax, 0201h; mov cx, 5001h; xor dx, dx; xor bx, bx; int 13h;"
				+ "mov ax, 0201h; mov cx, 1; int 13h");
		assertFalse(flag(Emul.CF));
		assertEquals(0x0001, ax());
	}

	@Test
	public void memoryOperands() throws Exception {
		// BX + 20h = FFF0h + 20h wraps to 10h within 16 bits, so this reads back the word just
		// stored.
		run("mov word [10h], 1234h; mov bx, 0FFF0h; mov ax, [bx+20h]");
		assertEquals(0x1234, ax());
		// BP-based forms use SS unless a prefix says otherwise
		run("mov word [ss:20h], 5678h; mov word [20h], 1111h; mov bp, 20h; mov ax, [bp]");
		assertEquals(0x5678, ax());
		// The [ds:bp] read finds 1111h, which the previous run left at DS:20h.
		run("mov bp, 20h; mov si, 2; mov [bp+si], bp; mov ax, [ss:22h]; mov bx, [ds:bp]");
		assertEquals(0x20, ax());
		assertEquals(0x1111, Emul.regs[3]);
		run("mov word [40h], 4321h; mov bx, 40h; push word [bx]; pop ax");
		assertEquals(0x4321, ax());
		// STOS writes to ES:DI whatever the prefix
		run("mov byte [es:30h], 0; mov di, 30h; mov al, 7; cs stosb; mov al, [es:30h]");
		assertEquals(7, ax() & 0xFF);
	}

	@Test
	public void flagsAndConditionalJumps() throws Exception {
		run("mov ax, 1; cmp ax, 2");
		assertFalse(flag(Emul.OF));
		run("mov ax, 5; cmp ax, 5");
		assertTrue(flag(Emul.ZF));
		// 1234h & FFF0h = 1230h, | 2 = 1232h, ^ 4 = 1236h. For SP, FFF0h - 2 = FFEEh.
		run("mov ax, 1234h; and ax, 0FFF0h; or ax, 2; xor ax, 4; mov sp, 0FFF0h; add sp, -2");
		assertEquals(0x1236, ax());
		assertEquals(0xFFEE, Emul.regs[4]);
		// 7FFFh - (-1) overflows: SF and OF set, so JL and JLE do not jump, JGE and JG do
		run("xor ax, ax; xor bx, bx; mov cx, 7FFFh; cmp cx, -1;"
				+ "jl a; mov al, 1; a: jge b; mov ah, 1; b: jle c; mov bl, 1; c: jg d; mov bh, 1; d:");
		assertEquals(0x0001, ax());
		assertEquals(0x0001, Emul.regs[3]);
		// TEST clears the CF set by stc and leaves ZF clear because 5 is nonzero, so JA jumps over
		// the inc.
		run("stc; mov ax, 5; test ax, ax; mov ax, 0; ja x; inc ax; x:");
		assertEquals(0, ax());
		// FFFFh + 2 carries out, but as signed values this is -1 + 2 = 1, so OF stays clear.
		run("mov ax, 0FFFFh; add ax, 2");
		assertFalse(flag(Emul.OF));
		// Both INCs wrap to zero, and INC leaves CF as it was, clear since run zeroed the flags.
		run("mov ax, 0FFFFh; inc ax; mov byte [0], 0FFh; inc byte [0]");
		assertFalse(flag(Emul.CF));
		run("stc; xor ax, ax; neg ax");
		assertFalse(flag(Emul.CF));
		// AL becomes 05h - 06h = FFh with AF set. AAS subtracts 6 from AL and 1 from AH, then
		// masks AL to 09h, giving AX = 0009h.
		run("mov ax, 0105h; sub al, 6; aas");
		assertEquals(0x0009, ax());
	}

	@Test
	public void decimalAdjusts() throws Exception {
		run("mov al, 1Ah; daa");
		assertEquals(0x20, ax() & 0xFF);
		assertTrue(flag(Emul.AF) & !flag(Emul.CF));
		// SAHF with AH=10h sets only AF. DAA then adds 6 to 99h, giving 9Fh. No 60h is added
		// because AL was not above 99h and CF was clear.
		run("mov ah, 10h; sahf; mov al, 99h; daa");
		assertEquals(0x9F, ax() & 0xFF);
		assertFalse(flag(Emul.CF));
		// binary digits to ASCII: 0Ah gives 'A', 5 gives '5'
		run("mov al, 0Ah; add al, 90h; daa; adc al, 40h; daa; mov bl, al;"
				+ "mov al, 5; add al, 90h; daa; adc al, 40h; daa");
		assertEquals(0x41, Emul.regs[3] & 0xFF);
		assertEquals(0x35, ax() & 0xFF);
		run("mov al, 1Ah; das");
		assertEquals(0x14, ax() & 0xFF);
		assertTrue(flag(Emul.AF) & !flag(Emul.CF));
		// With AF set, 3 - 6 borrows, giving FDh and setting CF.
		run("mov ah, 10h; sahf; mov al, 3; das");
		assertEquals(0xFD, ax() & 0xFF);
		assertTrue(flag(Emul.CF));
		run("mov ax, 0035h; aaa; mov bx, 0035h; xchg ax, bx; aas");
		assertEquals(0x0005, Emul.regs[3]);
		assertEquals(0x0005, ax());
		assertFalse(flag(Emul.CF) | flag(Emul.AF));
	}

	@Test
	public void fixedFlagsBits() throws Exception {
		run("xor ax, ax; push ax; popf; pushf; pop ax");
		// On the 8086, bits 12-15 and bit 1 of FLAGS always read as 1, whatever was popped.
		assertEquals(0xF002, ax());
		run("xor ax, ax; push ax; push cs; mov ax, x; push ax; iret; x: pushf; pop ax");
		assertEquals(0xF002, ax());
		run("mov ah, 0; sahf; lahf");
		assertEquals(0x02, ax() >> 8);
	}

	@Test
	public void stringInstructions() throws Exception {
		run("mov cx, 3; mov si, 100h; mov di, 200h; rep movsb; mov ax, di");
		assertEquals(0x203, ax());
		run("xor cx, cx; mov di, 200h; rep stosb; mov ax, di");
		assertEquals(0x200, ax());
		run("xor cx, cx; mov si, 100h; mov di, 200h; repe cmpsb; mov ax, si");
		assertEquals(0x100, ax());
		run("mov word [100h], 1234h; mov byte [102h], 99h; mov si, 100h; lodsw");
		assertEquals(0x1234, ax());
		run("mov word [100h], 5678h; std; mov si, 100h; mov di, 200h; movsw; mov ax, [200h]");
		assertEquals(0x5678, ax());
	}

	@Test
	public void shiftsAndRotates() throws Exception {
		run("stc; mov ax, 2; shr ax, 1");
		assertFalse(flag(Emul.CF));
		run("mov ax, 1; shr ax, 1");
		assertTrue(flag(Emul.ZF));
		run("mov ax, 8000h; shl ax, 1");
		assertTrue(flag(Emul.CF) & flag(Emul.ZF));
		run("stc; mov ax, 1; rcl ax, 1");
		assertEquals(3, ax());
		// The low nibble 4 of 1234h ends up in the top nibble: 4000h.
		run("mov ax, 1234h; mov cl, 12; shl ax, cl");
		assertEquals(0x4000, ax());
		assertFalse(flag(Emul.TF));
		run("mov ax, 1000h; mov cl, 4; shl ax, cl");
		assertTrue(flag(Emul.CF) & flag(Emul.ZF));
		run("mov ax, 3; mov cl, 1; shr ax, cl");
		assertTrue(flag(Emul.CF));
		// SAR fills with the sign bit: 84h shifted right by 2 gives E1h.
		run("mov ax, 0800h; mov cl, 4; sar ax, cl; mov bl, 84h; mov cl, 2; sar bl, cl");
		assertEquals(0x0080, ax());
		assertEquals(0xE1, Emul.regs[3] & 0xFF);
		run("stc; mov ax, 2; mov cl, 1; rcr ax, cl");
		assertEquals(0x8001, ax());
		// Each of the two steps rotates the carry in: 1 becomes 3 with CF cleared, then 3 becomes
		// 6.
		run("mov ax, 1; mov cl, 2; stc; rcl ax, cl");
		assertEquals(6, ax());
	}

	@Test
	public void multiplyAndDivide() throws Exception {
		// 123 / 10 leaves quotient 12 (0Ch) in AL and remainder 3 in AH.
		run("mov ax, 123; mov bl, 10; div bl");
		assertEquals(0x030C, ax());
		// DX:AX = 10000h = 65536, and 65536 / 10 leaves remainder 6 in DX.
		run("mov dx, 1; xor ax, ax; mov bx, 10; div bx");
		assertEquals(6, Emul.regs[2]);
		run("mov ax, -10; cwd; mov bx, 3; idiv bx");
		assertEquals(0xFFFD, ax());
		// 20001h = 131073, and 131073 / -7 gives quotient -18724 (B6DCh) and remainder 5. The
		// remainder takes the sign of the dividend.
		run("mov dx, 2; mov ax, 1; mov bx, -7; idiv bx");
		assertEquals(0xB6DC, ax());
		assertEquals(5, Emul.regs[2]);
		run("mov ax, 1; cwd; mov bx, 8000h; idiv bx");
		assertEquals(1, Emul.regs[2]);
		run("mov ax, -100; mov bl, 10; idiv bl");
		assertEquals(0x00F6, ax());
		// 100 / -128 gives quotient 0 in AL and remainder 100 (64h) in AH.
		run("mov ax, 100; mov bl, 80h; idiv bl");
		assertEquals(0x6400, ax());
		// a divide by zero calls INT 0, which returns past the DIV
		run("xor cx, cx; xor bx, bx; mov es, bx; mov word [es:0], h; mov [es:2], cs;"
				+ "div bl; idiv bl; jmp x; h: inc cx; iret; x:");
		assertEquals(2, Emul.regs[1]);
		run("mov ax, 2; mov bx, 3; mul bx");
		assertFalse(flag(Emul.CF));
		run("mov al, 80h; mov bl, 2; mul bl");
		assertTrue(flag(Emul.CF));
		run("mov al, 0FFh; mov bl, 2; imul bl");
		assertEquals(0xFFFE, ax());
		run("mov ax, -1; mov bx, -2; imul bx");
		assertFalse(flag(Emul.CF));
	}

	@Test
	public void callsAndReturns() throws Exception {
		// RET 4 pops the return address and then drops the two pushed words, so SP is back at
		// FFFEh.
		run("mov ax, 2222h; push ax; push ax; call f; mov bx, sp; jmp x; f: ret 4; x:");
		assertEquals(0xFFFE, Emul.regs[3]);
		run("mov word [0], h; mov [2], cs; pushf; call far [0]; jmp x; h: mov ax, 5; iret; x:");
		assertEquals(5, ax());
		run("push cs; mov ax, x; push ax; retf; x:");
		run("push ax; push cs; mov ax, x; push ax; retf 2; x: mov bx, sp");
		assertEquals(0xFFFE, Emul.regs[3]);
		// Vector 3 sits at 0000:000Ch, which is 3 * 4.
		run("xor bx, bx; mov es, bx; mov word [es:12], h; mov [es:14], cs; int3; jmp x;"
				+ "h: inc bx; inc bx; iret; x:");
		assertEquals(2, Emul.regs[3]);
	}

	@Test
	public void videoServices() throws Exception {
		// a line feed on the last row scrolls the page up
		run("mov ax, 3; int 10h; mov ah, 2; xor bh, bh; mov dx, 1800h; int 10h; mov ax, 0E41h;"
				+ "int 10h; mov al, 13; int 10h; mov al, 10; int 10h; mov ah, 3; int 10h");
		assertEquals("A", Phone.row(23));
		assertEquals("", Phone.row(24));
		assertEquals(0x1800, Emul.regs[2]);
		// a window scrolled down one line, then the cell at the cursor read back
		run("mov ax, 3; int 10h; mov ax, 0942h; mov bx, 7; mov cx, 1; int 10h;"
				+ "mov ax, 0701h; mov bh, 7; xor cx, cx; mov dx, 0100h; int 10h; mov ah, 8; int 10h");
		assertEquals("", Phone.row(0));
		assertEquals("B", Phone.row(1));
		assertEquals(0x0720, ax());
	}

	@Test
	public void keyboardServices() throws Exception {
		// one key in the buffer: 01h tells it and leaves it, 00h takes it, then 01h finds none
		run("mov ax, 40h; mov ds, ax; mov word [1Ah], 1Eh; mov word [1Eh], 1C0Dh; mov word [1Ch], 20h;"
				+ "mov ah, 1; int 16h; pushf; pop bx; mov ah, 0; int 16h; mov cx, ax;"
				+ "mov ah, 1; int 16h; pushf; pop dx");
		assertEquals(0, Emul.regs[3] & Emul.ZF);
		assertEquals(0x1C0D, Emul.regs[1]);
		assertEquals(Emul.ZF, Emul.regs[2] & Emul.ZF);
	}
}
