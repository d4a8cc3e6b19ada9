import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class Emul
		extends GameCanvas
		implements Runnable {
	// flag registro
	static final int CF = 0x001; // Carry Flag = flag di riporto
	static final int PF = 0x004; // Parity Flag = flag parità
	static final int AF = 0x010; // Auxiliary Carry Flag = flag di riporto ausiliario
	static final int ZF = 0x040; // Zero flag = flag di zero
	static final int SF = 0x080; // Segno
	static final int TF = 0x100; // Trap Flag = trap flag
	static final int IF = 0x200; // Interrupt Flag = abilitazione interrupts esterni
	static final int DF = 0x400; // Direction Flag = flag di direzione
	static final int OF = 0x800; // Overflow flag = flag di overflow
	static int cols, rows;
	// registri principali
	static int[] regs = new int[8]; // General registers
	static int[] segs = new int[4]; //Segment registers:
							// 0 = ES
							// 1 = CS
							// 2 = SS
							// 3 = DS
	static int Flags; // Registro dei flag
	static int IP; // Instruction pointer
	static int PC; // Program counter (segs[1] * 16 + IP)
	static int dataSeg; // DATA = CS/ES/SS/DS
	static int op; // Last op byte read from memory
	public static byte[] mem; //memoria RAM
	// variabili di servizio
	static int tmpA, tmpB, tmpC; // variabili temporanee
	static int dirBit; // bit della direzione
	static int modLen, modLen1, segAddr; // variabili da getOperand & setOperand
	// prefissi
	static boolean repPrefix, repnePrefix, prefixPending, segPrefixSeen;
	static boolean wide; // l'operazione altera 16 bit o 8?
	static boolean segOperand; // MOV segreg, r/m r/mem, segreg
	static boolean farPtr; // L'operando è un puntatore far jmp reg, far call reg,(call reg punta ad un puntatore far)
	// flag per l'emulatore, stati ed allocazioni
	static volatile boolean running = true;
	public static boolean screenChanged = true; // flag di aggiornamento schermo
	static long wideResult; // Risultare operazioni a 32 bit
	// Dati ROM
	static DataInputStream romStream;
	static DataInputStream dis; // immagine del dischetto
	static int diskPos; // posizione di dis nell'immagine
	// temporization & constants
	static int stepsPerFrame = 511; // istruzioni eseguite per ciclo
	static final short DIP = 0x3D; // dip switch
	static final byte DIP2 = 0xf; // attuale configurazione del bios
	Graphics gfx; //graphics I'll use
   public volatile Thread thread;
	// fonts
	final static int FONT_ADDR = 0xF2000;
	final static int CRT_ADDR = 0xF1E00;
	// costanti video
	final static int VP_SIZE = 0x1000;
	static int vramBase = 0xB8000;
	// parametri video
	static int visCols, visRows; // colonne/righe visibili sul monitor
	static int viewX, viewY; // offset della telecamera
	static int drawCols, drawRows; // Intervallo di aggiornamento caratteri a video
	// 8259
	static int irqRequest, irqMask, irqBase, irqStage;
	static boolean autoEoi = false;
	static boolean irqRaised = false;
	static boolean icwPending = false; // indica se sono previsti un secondo/terzo icw
	static  boolean inService = false; // impostato quando viene servito un irq
	static  boolean nmiEnabled = true; // abilitazione interrupt
	// 8237 (sola parte dati)
	static int dmaValue; // valore della modalita word
	static int dmaMask; // registro mask
	static int dmaCmd; // registro comando
	static int dmaMode; // registro controllo
	static byte dmaReq; // richiesta dma
	static boolean dmaFlip=false; // 8/16 bit
	// Timer
	static int[] pitCount = new int[3], pitCounter = new int[3];
	static int pitByteState;
	static byte[] pitMode = new byte[3]; // registro controllo
	static boolean timing = true; // timer su/off
	// tastiera
	final static  int KEY_START = 0xF2C00;
	final static  int KEY_END = 0xF2C00;
	static int port61,
			keyCode, keyTable = KEY_START;
	static boolean keyIdle;

	public Emul() {
		super(true);
		setFullScreenMode(true);
		gfx = getGraphics();
		cols = getWidth();
		rows = getHeight();
		gfx.setColor(0, 0, 0);
		gfx.fillRect(0, 0, cols, rows);
		// Each character cell is 8 x 12 pixels. Example: 240 x 320 gives 30 columns and 26 - 1 =
		// 25 rows. redraw loops with <=, so it paints drawRows + 1 rows.
		cols >>= 3; //Font is 8 pixels wide
		rows /= 12; //And 12 scanlines high
		--rows;
		drawCols = cols;
		drawRows = rows;
		// Initialize all async variables
		Flags = 0xf002;
		// CS 0xFFFF with IP 0 starts execution at the reset address 0xFFFF0, inside the BIOS
		// image.
		segs[1] = 0xFFFF;
		PC = 0xffff0;
		farPtr = false;
		for (int i = 0; i <= 2; i++) {
			pitCounter[i] = 0xFFFF;
			pitCount[i] = 0xFFFF;
		}

		// Allocate memory
		mem = new byte[1 << 20];

		// Load BIOS eprom into memory
		romStream = new DataInputStream(this.getClass().getResourceAsStream("/bios.rom"));
		try {
			// The BIOS image fills the top 64 KB. Read errors are ignored, leaving that area zero.
			romStream.readFully(mem, 0xF0000, 0x10000);
		} catch (Exception ex) {
		}
		romStream = null;

		// Initialize video memory
		visCols = 80;
		visRows = 25;

		// flush off display
		flushGraphics();

		thread = new Thread(this);
		thread.start();
	}

	void drawChar(int ch, // character
				   int attr, // foreground/background
				   int col, int row) {
		// Calculate the character's foreground & background colors
		int colors;
		// Bit 7 of the attribute selects the cell background: white when the remaining bits are
		// exactly 0x70, gray otherwise, and black when bit 7 is clear. Those remaining 7 bits then
		// pick the foreground.
		if ((attr & 0x80) != 0) {
			colors = attr & 0x7F;
			if (colors == (0x7 << 4)) // g(ray) foreground bg(bright) background
				gfx.setColor(0xFF, 0xFF, 0xFF); // white
			else
				gfx.setColor(0x7F, 0x7F, 0x7F); // gray
		}
		else {
			colors = attr & 0x7F;
			gfx.setColor(0, 0, 0); // black
		}
		// Draw the text background
		gfx.fillRect(col << 3, row * 12, 8, 12);
		// Draw the foreground color bitmap
		if (colors == (0x7 << 4)) // g(ray) foreground bg(bright) background
			gfx.setColor(0,0,0); // black
		else {
			if ((colors & 0x08) != 0) {
				gfx.setColor(0xff, 0xff, 0xff); // white
			}
			else
				gfx.setColor(0xBF, 0xBF, 0xBF); // central gray
		}
		int rightX = (col << 3) + 7;
		int py = row * 12;
		// Glyphs take 12 bytes each from FONT_ADDR. Example: ch 0x41 starts at 0xF2000 + 780 =
		// 0xF230C.
		int glyphOff = FONT_ADDR + (ch * 12);
		for (int line = 11; line >= 0; --line) {
			byte rowBits = mem[glyphOff];
			for (int bit = 7; bit >= 0; --bit) {
				// Bit 7 is the leftmost pixel, drawn at rightX - 7 = col * 8.
				if (((rowBits >> bit) & 01) != 0)
					gfx.fillRect(rightX - bit, py, 1, 1);
			}
			++py;
			++glyphOff;
		}

		// Animacion del cursor
		if (rightX == 1 | rightX == 9)
			gfx.fillRect(col << 3, (row * 12) + 11, 8, 1);
	}

	void redraw() {
		if (cols > (visCols - viewX))
			drawCols = (visCols - viewX);
		else
			drawCols = cols;
		if (rows > (visRows - viewY))
			drawRows = (visRows - viewY);
		else
			drawRows = rows;
		// Each cell is two bytes (character, attribute). Example: viewY 1 and viewX 2 with 80
		// columns start at vramBase + 160 + 4.
		int addr = vramBase + ((visCols << 1) * viewY) + (viewX << 1);
		int rowBytes = visCols << 1;
		int rowStart = addr;
		for (int yy = 0; yy <= drawRows; ++yy) {
			for (int xx = 0; xx < drawCols; ++xx) {
				drawChar(mem[addr] & 0xFF,
						 mem[addr + 1] & 0xFF,
						 xx, yy);
				addr += 2;
			}
			rowStart += rowBytes;
			addr = rowStart;
		}
		flushGraphics();
	}

	static int readMem(int addr)
			/*
			Returns a byte from system memory
			 */
	{
		// Addresses wrap to 20 bits, so a segment:offset sum beyond 1 MB folds back to the bottom
		// of memory. The & 0xFF returns 0..255.
		return (mem[addr & 0x000FFFFF] & 0xFF);
	}

	void writeMem(int addr, int value)
			/*
	Writes a byte to system memory
			 */
	{
		addr &= 0x000FFFFF; //Wrap addresses to 20 bits
		// Writes that land in 0xF0000-0xFFFFF are dropped. The font, CRTC and key tables in that
		// range are changed only through mem[] directly.
		if ((addr & 0x000F0000) != 0x000F0000) { //ROM segment is read-only
			mem[addr] = (byte) value;
			// Only a character cell inside the current view is repainted. Example: vramBase
			// 0xB8000 with visCols 80, a write to 0xB80A1 gives cell 80, which is row 1, column 0.
			// The attribute byte and the character byte both use the even address.
			if ((addr >= vramBase) &&
				(addr <= (vramBase + ((visCols << 1) * visRows)))) {
				int even = (addr & 0x000FFFFE);
				int cell = (even - vramBase) >> 1;
				int row = (cell / visCols);
				if ((row >= viewY) & (row <= (drawRows + viewY))) {
					int col = cell - (row * visCols);
					if ((col >= viewX) & (col <= (drawCols + viewX))) {
						screenChanged = true;
						drawChar(mem[even] & 0xFF,
								 mem[even + 1] & 0xFF,
								 col - viewX, row - viewY);
					}
				}
			}
		}
	}

	static int portIn(int port) {
		int v = 0;
		int idx = port & 0x3FF;
		switch (idx) {
			case 0x8: // 8237 DMA status port
				for (int k = 0; k <= 3; k++) // imposta i canali dma a libero
					if ((dmaReq & 0x4) == 0)
						v = v | (1 << k);
				break;
			case 0x21:
				v = irqMask;
				break;// 8259
			case 0x61: // 8255 bit 4=momentary gate of timer 2 to PC speaker
				v = port61;
				break;
			case 0x60:
				if ((port61 & 0x80) == 0)
					v = keyCode; // keyboard controller input buffer
				else
					v = DIP;
				break;
			case 0x62: // 8255 PPI switch settings
				v = DIP2;
				break;
			case 0x3B5:
				// The selected CRTC register index is kept at CRT_ADDR, and register values are
				// stored from CRT_ADDR + 13 onward. The index is read as a signed byte.
				v = mem[CRT_ADDR + mem[CRT_ADDR] + 13] & 0xFF;
				break; // crtc port (6845)
			case 0x3BA:
				v = 0x80;
				break; // MDA status port
			default:
				// Ports 0-7 not handled above exchange a 16-bit value as two byte transfers, low
				// byte first, alternating on dmaFlip. Writing port 0xC resets the order to low
				// byte.
				if ((idx & 0xFFF8) == 0x0) { // 8237 DMA faked to 8 bit
					if (dmaFlip) {
						dmaFlip = false;
						v = dmaValue >> 8;
					}
					else {
						dmaFlip = true;
						v = dmaValue & 0xFF;
					}
				}
				else if ((idx & 0xFFFE) == 0x40) { // 8253 PIT
					pitByteState = pitMode[idx & 0x1];
					// Bits 4-5 of the stored control word choose low-byte, high-byte or two-byte
					// access.
					switch (pitByteState & 0x30) {
						case 0x10: //only low byte
							v = pitCount[idx & 0x1] & 0xFF;
							break;
						case 0x20: //only high byte
							v = pitCount[idx & 0x1] >> 8;
							break;
						default: // 16-bit, lower then upper
							if ((pitByteState & 0x30) == 0x00) {
								if (pitByteState == 0) {
									pitByteState = 1;
									v = pitCount[idx & 3] & 0xFF;
								}
								else {
									v = pitCount[idx & 3] >> 8;
									pitByteState = 0;
								}
							}
							else {
								if (pitByteState == 0) {
									pitByteState = 1;
									v = pitCounter[idx & 3] & 0xFF;
								}
								else {
									v = pitCounter[idx & 3] >> 8;
									pitByteState = 0;
								}
							}
					}
				}
		}
		return v;
	}

	void portOut(int port, int value)
	{
		int idx = port & 0x3FF;
		switch (idx) {
			case 0x8: // DMA command register
				dmaCmd = value;
				break;
			case 0xA:
				// DMA channel mask register
				int ch = (value & 0x3);
				dmaMask &= (0xF8 >> (ch ^ 0x3));
				dmaMask |= ((value >> 2) << (ch));
				break;
			case 0xB:
				// DMA mode
				dmaReq = (byte) (value >> 2);
				break;
			case 0xC: // DMA flip flop reset
				dmaFlip = false;
				break;
			case 0xD: // DMA reset
				dmaMask = 0xF;
				dmaValue = 0;
				dmaFlip = false;
				dmaReq = 0;
				break;
			case 0xE: // DMA clear mask
				dmaMask = 0;
				break;
			case 0xF: // DMA write all mask
				dmaMask = value & 0xF;
				break;
			// Writing 0x20 is end-of-interrupt and reopens delivery. A byte with bit 4 set and bit
			// 7 clear starts initialization; bit 0 chooses whether two or three data bytes follow.
			case 0x20: // Settore del comando del pic
				if (value == 0x20)
					inService = false; // fine servizio: riabilita gli interrupt
				else if ((value & 0x90) == 0x10) // 8259A
				{
					icwPending = true; // c'è un comando di inizializzazione
					if ((value & 0x1) == 0)
						irqStage = 1;
					else
						irqStage = 2; // da due/tre byte
				}
				break;
			case 0x21: // Settore dei dati del PIC
				if (icwPending) // in sequenza d'inizializzazione
				{
					// irqStage counts down once per data byte. The byte written when it is 0
					// becomes irqBase and ends the sequence. With a three-byte sequence, the first
					// data byte selects manual or automatic EOI.
					if (irqStage == 0) {
						icwPending = false;
						irqBase = value;
					}
					else if (irqStage == 2) {
						if (value == 0x1)
							autoEoi = false;// EOI manuale
						else
							autoEoi = true; // EOI automatico
					}
					irqStage--; // segnala la sottoscrittura del parametro
				}
				else
					irqMask = value; // affidamento interruzioni
				break;
			case 0x43: // 8253 mode register
				// Bits 6-7 select the counter and the low 6 bits are stored as its mode. Example:
				// 0x36 stores 0x36 into pitMode[0].
				pitMode[value >> 6] = (byte) (value & 0x3F);
				break;
			case 0x61: // 8255 bit 0-1 speaker on/off
				port61 = value;
				break;
			case 0xA0: // 8259A, non maskable interrupt
				if (value == 0x80)
					nmiEnabled = true;
				else if (value == 0)
					nmiEnabled = false;
				break;
			case 0x3B4: // 6845 selector
				mem[CRT_ADDR] = (byte) value;
				break;
			case 0x3B5: // 6845 dati
				mem[CRT_ADDR + mem[CRT_ADDR] + 13] = (byte) value;
				switch (mem[CRT_ADDR]) {
					case 0x1: // larghezza orizzontale in caratteri,
						visCols = value & 0xFF;
						// The horizontal character count is also kept multiplied by 8, in pixels.
						mem[CRT_ADDR + 22] = (byte) (value << 3);
						redraw();
						break;
					case 0x6: // altezza verticcale in caratteri
						visRows = value & 0xFF;
						redraw();
						break;
					case 0xC: // parte alta dell'indice di memoria (6845)
						// CRTC registers 0xC and 0xD supply bits 8-15 and 0-7 of vramBase.
						// Example: 0x10 written to register 0xC sets bits 8-15 to 0x10.
						vramBase &= 0xF00FF;
						vramBase |= value << 8;
						mem[CRT_ADDR + 2] = (byte) value;
						break;
					case 0xD: // parte bassa dell'indice di memoria (6845)
						vramBase &= 0xFFF00;
						vramBase |= value;
						mem[CRT_ADDR + 1] = (byte) value;
						break;

				}
				break;
			case 0x3B8: // MDA mode register (& EGA)
				vramBase = (mem[CRT_ADDR + 1] + (mem[CRT_ADDR + 2] << 8) + 0xB0000 + VP_SIZE);
				mem[CRT_ADDR + 1] = (byte) (vramBase & 0xff);
				mem[CRT_ADDR + 2] = (byte) (vramBase >> 8);
				// Clear screen?
				if ((value & 0x08) == 0) {
					for (int addr = vramBase;
						 addr <= vramBase + VP_SIZE;
						 ++addr) {
						mem[addr] = 0;
					}
					gfx.setColor(0, 0, 0);
					gfx.fillRect(0, 0, getWidth(), getHeight());
				}
				screenChanged = true;
				break;
			default:
				if ((idx & 0xFFF8) == 0x0) { // 8237 DMA faked to 8 bit. Every odd write is MSB
					if (dmaFlip) {
						dmaFlip = false;
						dmaValue |= (value << 8);
					}
					else {
						dmaFlip = true;
						dmaValue = value;
					}
				}
				else if ((idx & 0xFFFE) == 0x40) { // 8253 PIT
					pitByteState = pitMode[idx & 3];
					switch (pitByteState & 0x30) {
						case 0x10:      // Only low byte
							pitCount[idx & 3] &= 0xFF00; // Destroy low byte
							pitCount[idx & 3] |= value; // Substitute low byte
							pitCounter[idx & 3] = pitCount[idx & 3]; // Reset count and go
							break;
						case 0x20:      // Only high byte
							pitCount[idx & 3] &= 0xFF; // Destroy high byte
							pitCount[idx & 3] |= (value << 8);// Substit high
							pitCounter[idx & 3] = pitCount[idx & 3]; // Reset count and go
							break;
						default: // 16-bit, lower then upper
							if ((pitByteState & 0x30) == 0x00) {
								if (pitByteState == 0) { // count reset low byte
									pitCount[idx & 3] &= 0xFF00; // Destroy low byte
									pitCount[idx & 3] |= value; // Substitute low byte
									pitByteState = 1;
								}
								else { // count reset high byte
									pitCount[idx & 3] &=0xFF; // Destroy high byte
									pitCount[idx & 3] |= (value << 8);// Substit high
									pitByteState = 1;
								}
							}
							else {
								if (pitByteState == 0) { // count reset low byte
									pitCounter[idx & 3] &= 0xFF00; // Destroy low byte
									pitCounter[idx & 3] |= value; // Substit low byte
									pitByteState = 1;
								}
								else {           // count reset high byte
									pitCounter[idx & 3] &=0xFF; // Destroy high byte
									pitCounter[idx & 3] |= (value << 8);// Substit high
									pitByteState = 1;
								}
							}
					}
				}
		}
	}

	/**
	 * The request bit is latched even when delivery is not possible right now. Delivery needs IF
	 * set, no IRQ already in service, and nmiEnabled. The loop scans from 7 down, so the lowest
	 * pending line wins.
	 */
	void irqInt(int line)
			/*
			Triggers a hardware interrupt.
			 */
	{
		if ((((irqMask >> line) & 01) == 0)) {
			irqRequest |= 1 << line;
			if (((Flags & IF) != 0 & !inService) & nmiEnabled) {
				inService = true; // inizio sequenza di servizio
				int vec = -1;
				for (int bit = 7; bit >= 0; --bit) {
					if (((irqRequest >> bit) & 01) != 0)
						vec = bit;
				}
				if (vec != -1)  // mette in interrupt le cpu
					interrupt(vec + irqBase);
				irqRaised = true; // segnala che l'interruzione è in corso
			}
		}
	}

	static void incPC()
			/*
			Increments PC & IP. Used by both main fetch
			cycle & others that need to skip past opcode.
			 */
	{
		IP++;
		IP = (IP & 0xFFFF);
		PC = ((segs[1] << 4) + IP);
	}

	/**
	 * Word access uses regs[0..7] directly and normalizes the stored value to 0..0xFFFF. For byte
	 * access, indexes 0-3 are the low bytes of regs[0..3] and 4-7 are their high bytes, because
	 * (idx & 4) * 2 is a shift of 8. Example: idx 4 is regs[0] >> 8.
	 */
	static int getReg(int idx)
			/*
			Get current value of register idx.
			Handles 16 & 8 bit accesses.
			 */
	{
		if (wide) {
			int n = (idx & 0x7);
			if (regs[n] < 0) {
				regs[n] += 65536;
			}
			regs[n] &= 0xFFFF;
			return (regs[n]);
		}
		else
			return (((regs[idx & 0x3] >> ((idx & 0x4) * 2)) & 0xFF));
	}

	static void setReg(int idx, int value) {
		//Set current value of register idx
		//Handles 16 & 8 bit accesses
		int n;
		int v;
		if (wide == true) {
			n = (idx & 0x7);
			regs[n] &= 0xFFFF;
			if (regs[n] < 0) {
				regs[n] += 65536;
			}
			regs[idx & 7] = (value & 0xFFFF);
		}
		else {
			n = idx & 3;
			// The mask keeps the other half of the register. For idx 4 it is 0xFF00 >> 8 = 0x00FF,
			// keeping the low byte while the new value goes into bits 8-15.
			v = regs[n] & (0xFF00 >> ((idx & 4) * 2));
			regs[n] = (v + ((value & 255) << ((idx & 4) * 2)));
		}
	}

	static void jmp() {
		// The short displacement is sign-extended to 16 bits. IP += disp + 1, plus the shared
		// IP++, gives IP + 2 + disp. Example: IP 0x100 with disp 0xFE (-2) lands back on 0x100.
		int disp = readMem(PC + 1);
		if (((disp & 0x80) != 0)) {
			disp = (disp | 0xFF00);
		}
		IP += (disp + 1);
		IP &= 0xFFFF;
		PC = ((segs[1] << 4) + IP);
	}

	/**
	 * Clears CF and OF, as the logical operations leave them, and sets PF, ZF and SF from the
	 * value. A negative input first gets one wrap added, so -1 becomes 0xFFFF (or 0xFF) with SF
	 * set. The truncated value is returned.
	 */
	static int setFlags(int value) {
		int res = value;
		Flags &= ~(CF | PF | ZF | SF | OF) & 0xFFFF;
		if (wide) {
			if (res<0)
				res += 65536;
			res = (res & 0xFFFF);
			if ((res & 0x8000) != 0)
				Flags |= SF;
		}
		else {
			if (res<0)
				res += 256;
			res = (res & 0xFF);
			if ((res & 0x80) != 0)
				Flags |= SF;
		}
		if (res == 0)
			Flags |= ZF;
// Parity flag
		int x = res ^ (res >> 4);
		x ^= (x >> 2);
		if ((((x ^ (x >> 1)) & 0x1)) == 0)
			Flags |= PF;
		return (res);
	}

	/**
	 * CF comes from any bit above the operand width, and AF from a carry out of bit 3, seen as bit
	 * 4 of dst ^ src ^ res. Example: 8-bit 0xFF + 0x01 = 0x100 sets CF, ZF and AF, and returns 0.
	 */
	static int addFset(int dst, int src) {
		Flags &= ~(CF | AF | OF) & 0xFFFF;
		int res = dst + src;
		int sf = setFlags(res);
		if (wide) {
			if ((res & 0x7fff0000) != 0)
				Flags |= CF;
			if ((((dst ^ (65535 - src)) & (dst ^ res)) & 0x8000) != 0) {
				Flags |= OF;
			}
		}
		else {
			if ((res & 0x7fffff00) != 0)
				Flags |= CF;
			if ((((dst ^ (255 - src)) & (dst ^ res)) & 0x80) != 0) {
				Flags |= OF;
			}
		}
		if ((((dst ^ res ^ src) & 0x10)) != 0) {
			Flags |= AF;
		}
		return (sf);
	}

	/**
	 * A borrow makes res negative, and a negative int has bits above the width, so CF is set.
	 * Example: 8-bit 0 - 1 gives -1, returns 0xFF with CF and SF set.
	 */
	static int subFset(int dst, int src) {
		Flags &= ~(CF | AF | OF) & 0xFFFF;
		int res = dst - src;
		int sf = setFlags(res);
		if (wide) {
			if ((res & 0x7fff0000) != 0)
				Flags |= CF;
			if ((((dst ^ src) & (dst ^ res)) & 0x8000) != 0) {
				Flags |= OF;
			}
		}
		else {
			if ((res & 0x7fffff00) != 0)
				Flags |= CF;
			if ((((dst ^ src) & (dst ^ res)) & 0x80) != 0) {
				Flags |= OF;
			}
		}
		if (((dst ^ res ^ src) & 0x10) != 0) {
			Flags |= AF;
		}
		return (sf);
	}

	/**
	 * SP drops by 2 before the write, wrapping within 16 bits. The word is stored low byte first
	 * at SS:SP.
	 */
	void push(int value) {
		regs[4] -= 2; // SP = SP - 2
		if (regs[4] < 0) {
			regs[4] += 65536;
		}
		regs[4] &= (0xFFFF);
		segAddr = ((segs[2] << 4) + regs[4]);
		writeMem(segAddr, value); // Write LSB
		writeMem(segAddr + 1, value >> 8); // Write MSB
	}

	/**
	 * Reads the word at the old SS:SP, then raises SP by 2, wrapping within 16 bits.
	 */
	static int pop() {
		int addr = ((segs[2] << 4) + regs[4]);
		regs[4] += 2;
		regs[4] = (regs[4] & 0xFFFF);
		return (readMem(addr) +
				(readMem(addr + 1) << 8));
	}

	/**
	 * CF is set first as the failure result, and each recognised function flips it off with XOR.
	 * The switch key is AH in bits 8-15 and DL in bits 0-7; for example AH 2, DL 0 gives 0x200. On
	 * return, AH is loaded from the status byte at 0x441.
	 */
	void int13h() {
		Flags |= CF; // Imposta il flag di transporto (suppone un errore)
		int code = regs[0] & (0xFF << 8) | regs[2] & 0xFF;
		switch (code) {
			case 0x0:
				Flags ^= CF;
				mem[0x441] = 0; // put our return code in variable
				break;
			case 0x100:
				Flags ^= CF;
				break;
			case 0x200:
				try {
					// A 1.44 MB image: 18 sectors of 512 bytes per track, stored track by track, head
					// 0 then head 1, with CH as the track, DH the head and CL the 1-based sector.
					// Example: CH 1, DH 1, CL 3 gives 3 * 9216 + 1024 = 28672.
					segAddr = 18 * 512 * ((regs[1] >> 8) * 2 + (regs[2] >> 8)); // add track, head
					segAddr += (512 * ((regs[1] & 255) - 1)); // add sector
					// The stream only moves on, so a sector behind it is read from the image opened
					// again.
					if (segAddr < diskPos) {
						dis.close();
						Ms_Dos.openImage();
						diskPos = 0;
					}
					dis.skipBytes(segAddr - diskPos);
					diskPos = segAddr;
					System.out.print("Seek=" + Integer.toHexString(segAddr) +
									 "\n");
					segAddr = ((segs[0] << 4) + regs[3]);
					// AL sectors of 512 bytes are read into ES:BX. Any exception leaves CF set and
					// status 0x20.
					tmpB = (regs[0] & 0xFF) * 512;
					diskPos += tmpB;
					dis.readFully(mem, segAddr, tmpB);
					System.out.print("Seek=" + Integer.toHexString(segAddr) +
									 "\n\n");
					Flags ^= CF; // cambia il flag
					mem[0x441] = 0;
				}
				catch (Exception ex) {
					mem[0x441] = 0x20; // put our return code in variable
				}
				break;
			case 0x400:
				Flags ^= CF;
				mem[0x441] = 0;
				break;
			case 0x800:
				mem[0x441] = 0; // AH gets 0 (no error) below
				Flags ^= CF; // flip the carry flag
				regs[3] &= 0xFF00;
				regs[3] |= 4;
				regs[2] = 0x101;
				regs[1] = 0x4f12;
				break;
			default:
				mem[0x441] = 1; // put our return code in variable
				break;
		}
		regs[0] &= 0xFF; // put return code in AH
		regs[0] |= (mem[0x441] << 8);
	}

	/**
	 * Vector 0x13 is answered in Java by int13h and never goes through the vector table. Other
	 * vectors push FLAGS, CS and IP, then load IP and CS from the 4-byte entry at vector * 4
	 * (offset first, then segment). IF and TF are cleared on entry.
	 */
	void interrupt(int vector)
			/*
			Starts an int call
			 */
	{
		if (vector == 0x13) //BIOS Disk I/O calls
			int13h(); // avoid processing of the BIOS interrupt
		else {
			push(Flags);
			push(segs[1]);
			push(IP);
			PC = (vector << 2);
			IP = (readMem(PC) +
				  (readMem(PC + 1) << 8));
			segs[1] = (readMem(PC + 2) +
					   (readMem((PC + 3)) << 8));
			PC = ((segs[1] << 4) + IP);
			Flags &= ~(IF | TF) & 0xFFFF;
		}
	}

	int getOperand(int rmSide)
			/*
			Returns the instruction operand.
			If rmSide == 0 then the operand
			is the rm part, else it is the r.
			 */
	{
		if (segOperand)
			wide = true; // 16 bit operation
		else if (((op & 0x1) == 0))
			wide = false; // 8 bit operation
		else
			wide = true; // 16 bit operation
		dirBit = (op >> 1) & 0x1;
		modLen = 1;
		int modrm = readMem(PC + 1);
		tmpC = 0;
// rm side or (a mem operand)
		int result;
// Is operand the rm side?
		if (rmSide == dirBit) {
			int mod = modrm >> 6;
// Is operand a register?
			if ((mod == 3)) {
				result = getReg(modrm);
			}
			else {
/*
Operand is memory
Precalculate segment offset
*/
				int rm = (modrm & 0x7);
				int scratch = 0;
				int ea;
/* 0000000 is a special case. It is a store
of a 16 bit offset but not a [bx+si+disp] store.
			 */
				if (((rm == 0x6) & (mod == 0))) {
					ea = readMem(PC + 2) +
						 (readMem(PC + 3) << 8);
					// The mod 00, rm 110 form has no base register, just a 16-bit offset: ModRM
					// plus two displacement bytes gives modLen 3.
					modLen = 3;
				}
				else {
					modLen += mod;
					switch (rm) {
						case 0:
							ea = (regs[3] + regs[6]);
							ea = (ea & 0x0000FFFF);
							break; // BX+SI
						case 1:
							ea = (regs[3] + regs[7]);
							ea = (ea & 0x0000FFFF);
							break; // BX+DI
						case 2:
							ea = (regs[5] + regs[6]);
							ea = (ea & 0x0000FFFF);
							break; // BP+SI
						case 3:
							ea = (regs[5] + regs[7]);
							ea = (ea & 0x0000FFFF);
							break; // BP+DI
						case 4:
							ea = regs[6];
							break; // SI
						case 5:
							ea = regs[7];
							break; // DI
						case 6:
							ea = regs[5];
							break; // BP
						default:
							ea = regs[3];
							break; // BX   (7)
					}
					if (mod > 0) {
						segAddr = readMem(PC + 2);
						if (mod == 1) {
							if (((segAddr & 0x80) != 0))
								ea += (segAddr | 0xFFF00);
							else
								ea += segAddr;
						}
						else
						if (mod == 2) {
							segAddr |= readMem((PC + 3)) <<
									   8;
							ea += segAddr;
						}
					}
				}
				// tmpC keeps the effective offset without the segment, so LEA (0x8D) can store it.
				tmpC = ea & 0xFFFF;
				int addr = tmpC + segBase(mod, rm);
				result = readMem(addr);
				if (wide) {
					result |= (readMem((addr + 1)) <<
							   8);
				}
/*
Used by far jmp reg, far call reg
(call reg is a shortcut)
*/
				segAddr = addr;
				// For far pointers, the word after the offset is the segment. GRP5 far CALL/JMP
				// and LES/LDS take it from tmpC.
				if (farPtr) {
					tmpC = (readMem((addr + 2)) +
							(readMem((addr + 3)) <<
							 8));
				}
			}
		}
		else {
//Operand is register rm side. (a reg operand)
			if (segOperand) {
//segment register operand
				result = segs[(modrm >> 3) & 0x3];
			}
			else {
//register operand
				result = getReg(modrm >> 3);
			}
		}
		return (result);
	}

	/**
	 * The segment of a memory operand: forms based on BP (BP+SI, BP+DI, BP+disp) use SS, the
	 * others DS, unless a segment prefix is given.
	 */
	static int segBase(int mod, int rm) {
		if (!segPrefixSeen & ((rm & 6) == 2 | rm == 6 & mod != 0))
			return segs[2] << 4; // SS
		return segs[dataSeg] << 4;
	}

	void setOperand(int rmSide, int value)
			/*
			Stores a result to an instruction operand.
			If rmSide == 0 then the operand
			is the rm part else it's the r part.
			 */
	{
		if (segOperand)
			wide = true;
		else if (((op & 0x1) == 0))
			wide = false;
		else
			wide = true;
		dirBit = (op >> 1) & 0x1;
		modLen = 1;
		int modrm = readMem(PC + 1);
		if (rmSide == dirBit) {
			int mod = modrm >> 6;
			if ((mod == 3)) {
				setReg(modrm, value);
			}
			else {
				int rm = (modrm & 0x7);
				int addr = 0;
				if (((rm == (0x6)) & (mod == (0)))) {
					addr += readMem(PC + 2) +
							(readMem(PC + 3) << 8);
					modLen = 3;
				}
				else {
					modLen += mod;
					switch (rm) {
						case 0:
							addr += (regs[3] + regs[6]) &
									0xFFFF;
							break;
						case 1:
							addr += (regs[3] + regs[7]) &
									0xFFFF;
							break;
						case 2:
							addr += (regs[5] + regs[6]) &
									0xFFFF;
							break;
						case 3:
							addr += (regs[5] + regs[7]) &
									0xFFFF;
							break;
						case 4:
							addr += regs[6];
							break;
						case 5:
							addr += regs[7];
							break;
						case 6:
							addr += regs[5];
							break;
						default:
							addr += regs[3];
							break;
					}
					if (mod > 0) {
						segAddr = readMem(PC + 2);
						if (mod == 1) {
							if (((segAddr & 0x80) != 0))
								addr += segAddr | 0xFFF00;
							else
								addr += segAddr;
						}
						else
						if (mod == 2) {
							segAddr |= readMem((PC + 3)) <<
									   8;
							addr += segAddr;
						}
					}
				}
				addr = (addr & 0xFFFF) + segBase(mod, rm);
				writeMem(addr, value & 0xFF);
				if (wide) {
					writeMem((addr + 1), value >> 8);
				}
				segAddr = addr;
			}
		}
		else {
			if (segOperand) {
				segs[(modrm >> 3) & 3] = value & 0xFFFF;
//segment register operand
			}
			else {
//register operand
				setReg(modrm >> 3, value);
			}
		}
	}

	void step()
			/*
			Execute one instruction
			 */
	{
		segPrefixSeen = false;
		repPrefix = false;
		repnePrefix = false;
		dataSeg = 3; // Ds è quello di default
		// Prefix bytes set prefixPending, so this loop fetches the next byte as part of the same
		// instruction. dataSeg and the REP flags are reset only before the loop, so they carry
		// over to the opcode that follows the prefix.
		do { // The do while implements prefetch on segment prefix.
			prefixPending = false;
			op = readMem(PC);
			switch (op & 0xF8) {
				case 0x00:
					if ((op == 0x06)) { //Push ES
						push(segs[0]);
					}
					else if (op == 0x07) { //Pop ES
						segs[0] = pop();
					}
					else if (
							((op & 0x4) == 0)) {
// ADD operation
// All 6 variations.
						tmpB = getOperand(1);
						modLen1 = (modLen);
						setOperand(0, addFset(getOperand(0), tmpB));
						// getOperand and setOperand each recompute modLen, which counts the ModRM
						// byte plus any displacement bytes. The larger value is kept so IP skips
						// the displacement whichever side was the memory operand. The opcode byte
						// is covered by the IP++ at the end of step.
						if (modLen > modLen1)
							IP += modLen;
						else
							IP += modLen1;
					}
					else if ((op & 0x6) == 0x4) {
// ADD accumulator
// Both variations
						if (((op & 0x1) == 0))
							wide = false;
						else
							wide = true;
						incPC();
						tmpB = readMem(PC);
						if (wide) {
							incPC();
							tmpB |= (readMem(PC) << 8);
						}
						setReg(0, addFset(getReg(0), tmpB));
					}
					break;
				case 0x08:
					if ((op == 0xE)) { // Push CS
						push(segs[1]);
					}
					else if (
							((op & 0x4) == 0)) {
// OR operation
// All 6 variations
						tmpB = getOperand(1);
						modLen1 = modLen;
						setOperand(0, setFlags(getOperand(0) | tmpB));
						if (modLen > modLen1)
							IP += modLen;
						else
							IP += modLen1;
					}
					else if ((op & 0x6) == 0x4) {
// OR accumulator
// Both variations
						if (((op & 0x1) == 0))
							wide = false;
						else
							wide = true;
						incPC();
						tmpB = readMem(PC);
						if (wide) {
							incPC();
							tmpB |= (readMem(PC) << 8);
						}
						setReg(0, setFlags(tmpB | getReg(0)));
					}
					break;
				case 0x10:
					if ((op == 0x16)) { //Push SS
						push(segs[2]);
					}
					else if ((op == 0x17)) { //Pop SS
						segs[2] = pop();
					}
					else if (
							((op & 0x4) == 0)) {
// ADC (Add with carry) operation
// All 6 variations.
						tmpB = getOperand(1);
						modLen1 = modLen;
						setOperand(0, addFset(getOperand(0),
											  tmpB + (Flags & CF)));
						if (modLen > modLen1)
							IP += modLen;
						else
							IP += modLen1;
					}
					else if ((op & 0x6) == 0x4) {
// ADC acc with carry
// Both variations
						if (((op & 0x1) == 0))
							wide = false;
						else
							wide = true;
						incPC();
						tmpB = readMem(PC);
						if (wide) {
							incPC();
							tmpB |= (readMem(PC) << 8);
						}
						setReg(0, addFset(getReg(0), tmpB + (Flags & CF)));
					}
					break;
				case 0x18:
					if ((op == 0x1E)) { //Push DS
						push(segs[3]);
					}
					else if ((op == 0x1F)) { //Pop DS
						segs[3] = pop();
					}
					else if (
							((op & 0x4) == 0)) {
// SBB (Substract with borrow) operation
// All 6 variations.
						tmpB = getOperand(1);
						modLen1 = modLen;
						setOperand(0, subFset(getOperand(0),
											  tmpB + (Flags & CF)));
						if (modLen > modLen1)
							IP += modLen;
						else
							IP += modLen1;
					}
					else if ((op & 0x6) == 0x4) {
// SBB accumulator
// Both variations
						if (((op & 0x1) == 0))
							wide = false;
						else
							wide = true;
						incPC();
						tmpB = readMem(PC);
						if (wide) {
							incPC();
							tmpB |= (readMem(PC) << 8);
						}
						setReg(0, subFset(getReg(0),
										  tmpB + (Flags & CF)));
					}
					break;
				case 0x20:
					if ((op == 0x26)) { // ES segment prefix
						dataSeg = 0;
						segPrefixSeen = true;
						prefixPending = true;
					}
					else if (
							((op & 0x4) == 0)) {
// AND operation
// All 6 variations.
						tmpB = getOperand(1);
						modLen1 = modLen;
						setOperand(0, setFlags(getOperand(0) & tmpB));
						if (modLen > modLen1)
							IP += modLen;
						else
							IP += modLen1;
					}
					else if (op == 0x27) {
						wide = false;
// DAA operation
// Decimal adjust after addition
// Both tests look at the old AL and the old CF.
						tmpA = getReg(0);
						tmpB = 0;
						if ((((Flags & AF) != 0) | (tmpA & 0xF) >
								9)) {
							Flags |= AF;
							setReg(0, tmpA + 6);
						}
						else
							Flags &= ~AF & 0xFFFF;
						if ((((Flags & CF) != 0) | (tmpA >
								0x99))) {
							tmpB = CF;
							setReg(0, getReg(0) + 0x60);
						}
						setFlags(getReg(0));
						Flags |= tmpB;
					}
					else if ((op & 0x6) == 0x4) {
// AND operation with accumulator
// Both variations
						if (((op & 0x1) == 0))
							wide = false;
						else
							wide = true;
						incPC();
						tmpB = readMem(PC);
						if (wide) {
							incPC();
							tmpB |= (readMem(PC) << 8);
						}

						setReg(0, setFlags(tmpB & regs[0]));
					}
					break;
				case 0x28:
					if ((op == 0x2E)) { // CS segment prefix
						prefixPending = true;
						segPrefixSeen = true;
						dataSeg = 1;
					}
					else if (op == 0x2F) { // DAS operation: Decimal adjust after sub
						wide = false;
						tmpA = getReg(0);
						tmpB = 0;
						if ((((Flags & AF) != 0) | ((tmpA & 0xF) >
								9))) {
							Flags |= AF;
							if (tmpA < 6) // borrow
								tmpB = CF;
							setReg(0, tmpA - 6);
						}
						else
							Flags &= ~AF & 0xFFFF;
						if ((((Flags & CF) != 0) | (tmpA >
								0x99))) {
							tmpB = CF;
							setReg(0, getReg(0) - 0x60);
						}
						setFlags(getReg(0));
						Flags |= tmpB;
					}
					else if (
							((op & 0x4) == 0)) {
// SUB operation
// All 6 variations.
						tmpB = getOperand(1);
						modLen1 = modLen;
						setOperand(0, subFset(getOperand(0), tmpB));
						if (modLen > modLen1)
							IP += modLen;
						else
							IP += modLen1;
					}
					else if ((op & 0x6) == 0x4) {
// SUB operation
// Both variations
						if (((op & 0x1) == 0))
							wide = false;
						else
							wide = true;
						incPC();
						tmpB = readMem(PC);
						if (wide) {
							incPC();
							tmpB |= (readMem(PC) << 8);
						}
						setReg(0, subFset(getReg(0), tmpB));
					}
					break;
				case 0x30:
					if ((op == 0x36)) { //SS segment prefix
						prefixPending = true;
						segPrefixSeen = true;
						dataSeg = 2; //SS
					}
					else if (
							((op & 0x4) == 0)) {
// XOR operation
// All 6 variations.
						tmpB = getOperand(1);
						modLen1 = modLen;
						setOperand(0, setFlags(getOperand(0) ^ tmpB));
						if (modLen > modLen1)
							IP += modLen;
						else
							IP += modLen1;
					}
					else if (op == 0x37) { // AAA operation
						wide = false;
						if ((((Flags & AF)) != 0 | (regs[0] & 0xF) >
								9)) {
							Flags |= (AF | CF);
							setReg(0, ((regs[0] & 0xF) + 6) &
										   0xF);
							setReg(4, getReg(4) + 1);
						}
						else
							Flags &= (~(CF | AF)) & 0xFFFF;
						setReg(0, regs[0] & 0xF);
					}
					else if ((op & 0x6) == 0x4) {
// XOR operation
// Both variations
						if (((op & 0x1) == 0))
							wide = false;
						else
							wide = true;
						incPC();
						tmpB = readMem(PC);
						if (wide) {
							incPC();
							tmpB |= (readMem(PC) << 8);
						}

						setReg(0, setFlags(tmpB ^ regs[0]));
					}
					break;
				case 0x38:
					if (op == 0x3F) { // AAS operation: ASCII adjust for substraction
						wide = false;
						if ((((Flags & AF)) != 0 | (regs[0] & 0xF) >
								9)) {
							Flags |= (AF | CF);
							setReg(0, ((regs[0] & 0xF) - 6) &
										   0xF);
							setReg(4, getReg(4) - 1);
						}
						else
							Flags &= (~(CF | AF)) & 0xFFFF;
						setReg(0, regs[0] & 0xF);
					}
					else if (op == 0x3E) { // DS segment prefix
						prefixPending = true;
						segPrefixSeen = true;
						dataSeg = 3; //DS
					}
					else if (
							((op & 0x4) == 0)) {
// CMP  operation
// All 6 variations.
						tmpB = getOperand(1);
						modLen1 = modLen;
						tmpB = subFset(getOperand(0), tmpB);
						if (modLen > modLen1)
							IP += modLen;
						else
							IP += modLen1;
					}
					else if ((op & 0x6) == 0x4) {
// CMP  operation
// Both variations
						if (((op & 0x1) == 0))
							wide = false;
						else
							wide = true;
						incPC();
						tmpB = readMem(PC);
						if (wide) {
							incPC();
							tmpB |= (readMem(PC) << 8);
						}
						tmpB = subFset(getReg(0), tmpB);
					}
					break;
// INC Reg
				case 0x40:
					// addFset and subFset set CF, so the saved bit is put back and INC/DEC leave
					// CF as it was.
					tmpB = (Flags & CF);
					wide = true;
					regs[op & 0x7] = addFset(regs[op & 0x7], 1);
					Flags = Flags & ~CF | tmpB; // maintain old carry flag
					break;
// DEC Reg
				case 0x48:
					tmpB = (Flags & CF);
					wide = true;
					regs[op & 0x7] = subFset(regs[op & 0x7], 1);
					Flags = Flags & ~CF | tmpB; // maintain old carry flag
					break;
// PUSH Reg
				case 0x50:
					if ((op == 0x54))
						push(regs[4] - 2); // Push sp-2
					else
						push(regs[op & 0x7]);
					break;
// POP Reg
				case 0x58:
					regs[op & 0x7] = pop();
					break;
				case 0x70:
					switch (op) {
// JO
						case 0x70: if ((Flags & OF) != 0) jmp();
							else
								incPC();
							break;
// JNO
						case 0x71: if ((Flags & OF) == 0) jmp();
							else
								incPC();
							break;
// JB
						case 0x72: if ((Flags & CF) != 0) jmp();
							else
								incPC();
							break;
// JNB
						case 0x73: if ((Flags & CF) == 0) jmp();
							else
								incPC();
							break;
// JE
						case 0x74: if ((Flags & ZF) != 0) jmp();
							else
								incPC();
							break;
// JNE
						case 0x75: if ((Flags & ZF) == 0) jmp();
							else
								incPC();
							break;
// JBE
						case 0x76: if ((Flags & (CF | ZF)) != 0) jmp();
							else
								incPC();
							break;
// JNBE
						case 0x77: if ((Flags & (CF | ZF)) == 0) jmp();
							else
								incPC();
							break;
					}
					break;
				case 0x78:
					switch (op) {
// JS
						case 0x78: if ((Flags & SF) != 0) jmp();
							else
								incPC();
							break;
// JNS
						case 0x79: if ((Flags & SF) == 0) jmp();
							else
								incPC();
							break;
// JP
						case 0x7a: if ((Flags & PF) != 0) jmp();
							else
								incPC();
							break;
// JNP
						case 0x7b: if ((Flags & PF) == 0) jmp();
							else
								incPC();
							break;
// JL
						case 0x7c: if (((Flags & SF) != 0) != ((Flags & OF) != 0)) jmp();
							else
								incPC();
							break;
// JNL
						case 0x7d: if (((Flags & SF) != 0) == ((Flags & OF) != 0)) jmp();
							else
								incPC();
							break;
// JLE
						case 0x7e: if ((((Flags & (ZF)) != 0) | ((Flags & (SF)) != 0) !=
								((Flags & (OF)) != 0))) jmp();
							else
								incPC();
							break;
// JNLE
						case 0x7f: if ((((Flags & (ZF)) == 0) & ((Flags & (SF)) != 0) ==
								((Flags & (OF)) != 0))) jmp();
							else
								incPC();
							break;
					}
					break;
				case 0x80:
					if ((op & 0x6) == 0x4) { // TEST (special case REGx, REG)
						tmpB = getOperand(0); // Get Destiny
						modLen1 = modLen;
						tmpB = setFlags(getOperand(1) & tmpB);
						if (modLen > modLen1)
							IP += modLen;
						else
							IP += modLen1;
					}
					else if ((op & 0x6) == 0x6) {
// XCHG Reg,rm
						tmpB = getOperand(1);
						modLen1 = (modLen);
						setOperand(1, getOperand(0));
						setOperand(0, tmpB);
						if (modLen > modLen1)
							IP += modLen;
						else
							IP += modLen1;
					}
					else if ((op & 0x6) == 0) {
// Group 1 op rm, imm 8/16 bit
						tmpB = getOperand(0); // Get destiny
						// The immediate starts right after ModRM and its displacement, at PC +
						// modLen + 1. IP is advanced by one more byte when the immediate is a
						// word.
						tmpA = (readMem(PC + 1) >> 3) & 0x7;
						tmpC = readMem(PC + modLen + 1);
						if (wide)
							tmpC |= (readMem(PC + modLen + 2) << 8);
						switch (tmpA) {
							case 0:
								setOperand(0, addFset(tmpB, tmpC));
								break; // ADD
							case 1: setOperand(0, setFlags(tmpB | tmpC));
								break;
// OR
							case 2: setOperand(0, addFset(tmpB, tmpC + (Flags & CF)));
								break;
							case 3: setOperand(0, subFset(tmpB, tmpC + (Flags & CF)));
								break;
							case 4: setOperand(0, setFlags(tmpB & tmpC));
								break;
// AND
							case 5: setOperand(0, subFset(tmpB, tmpC));
								break; // SUB
							case 6: setOperand(0, setFlags(tmpB ^ tmpC));
								break;
// XOR
							case 7: tmpB = subFset(tmpB, tmpC);
								break; // CMP
						}
						IP += (modLen + 1);
						if (wide)
							IP++;
					}
					else if (op == 0x83) {
// Group 1 op rm, imm8
						tmpB = getOperand(1);
						tmpA = (readMem(PC + 1) >> 3) & 0x7;
						tmpC = (byte) readMem(PC + modLen + 1) & 0xFFFF; // sign-extended
						switch (tmpA) {
							case 0: setOperand(1, addFset(tmpB, tmpC));
								break;
							case 1: setOperand(1, setFlags(tmpB | tmpC));
								break;
							case 2: setOperand(1, addFset(tmpB, tmpC + (Flags & CF)));
								break;
							case 3: setOperand(1, subFset(tmpB, tmpC + (Flags & CF)));
								break;
							case 4: setOperand(1, setFlags(tmpB & tmpC));
								break;
							case 5: setOperand(1, subFset(tmpB, tmpC));
								break;
							case 6: setOperand(1, setFlags(tmpB ^ tmpC));
								break;
							case 7: tmpB = subFset(tmpB, tmpC);
								break;
						}
						IP += (modLen + 1);
					}
					break;
				case 0x88:
					if ((op == 0x8d)) { // lea
						tmpB = getOperand(0);
						modLen1 = modLen;
						setOperand(1, tmpC);
						IP += modLen1;
					}
					else if (op == 0x8f) {
//POP rm
						setOperand(1, pop());
						IP += modLen;
					} // MOV rm, reg / segreg
					else {
						if ((op & 0x4) != 0)
							segOperand = true;
						tmpB = getOperand(1);
						modLen1 = modLen;
						setOperand(0, tmpB);
						if (modLen > modLen1)
							IP += modLen;
						else
							IP += modLen1;
						segOperand = false;
					}
					break;
				case 0x90:
					tmpB = regs[0];
					regs[0] = regs[op & 0x07];
					regs[op & 0x07] = tmpB;
					break; // XCHG AX, Reg
				case 0x98:
					if (op == 0x98) {
						wide = false;
// CBW: Sign extension of AL to AX
						if (((regs[0] & 0x80) == 0)) {
							setReg(4, 0);
						}
						else {
							setReg(4, 0xFF);
						}
					}
					else if (op == 0x99) {
// CWD: does sign extension of ax to dx
						if (((regs[0] & 0x8000) == 0)) {
							regs[2] = 0;
						}
						else {
							regs[2] = 0xFFFF;
						}
					}
					else if (op == 0x9a) { // CALL FAR
						// The return address skips the 5-byte instruction (opcode, offset,
						// segment). IP gets target - 1 for the shared IP++.
						push(segs[1]);
						push(IP + 5); //Far call size
						IP = (readMem(PC + 1) +
							  (readMem(PC + 2) << 8) -
							  1);
						segs[1] = (readMem(PC + 3) +
								   (readMem(PC + 4) << 8));
					}
					else if (op == 0x9e) { // SAHF
						wide = false;
						// The low byte of Flags is replaced by AH. Bits 3 and 5 read 0 and bit 1
						// reads 1 whatever AH holds.
						Flags &= 0xFF00;
						Flags |= getReg(4);
						Flags = Flags & 0xffd7 | 2;
					}
					else if (op == 0x9f) { // LAHF
						wide = false;
						setReg(4, Flags);
					}
					else if (op == 0x9c) { // PUSHF
						push(Flags);
					}
					else if (op == 0x9d) { // POPF
						Flags = pop() & 0xffd7 | 0xf002; // bits 1, 12-15 read 1, bits 3, 5 read 0
					}
					break;
				case 0xa0:
					if ((op & 0x6) == 0) {
// Just a mov between accum and a memory offset
// Mov Accum, mem  (Variations 0 & 1)
						if (((op & 0x1) == 0))
							wide = false;
						else
							wide = true;
						incPC();
						segAddr = (segs[dataSeg]) << 4;
						segAddr += readMem(PC);
						incPC();
						segAddr += (readMem(PC) << 8);
						tmpB = readMem(segAddr);
						if (wide)
							tmpB |= readMem(segAddr + 1) << 8;
						setReg(0, tmpB);
					}
					else if ((op & 0x6) == 0x2) {
// MOV mem, accum :: (Variations 2 & 3)
						if (((op & 0x1) == 0))
							wide = false;
						else
							wide = true;
						incPC();
						segAddr = (segs[dataSeg]) << 4;
						segAddr += readMem(PC);
						incPC();
						segAddr += (readMem(PC) << 8);
						writeMem(segAddr, regs[0]);
						if (wide)
							writeMem(segAddr + 1, regs[0] >> 8);
					}
					else if ((op & 0x6) == 0x4) { // MOVSB, MOVSW
						do {
							if (((op & 0x1) == 0))
								wide = false;
							else
								wide = true;
							// With REP, CX counts the elements: the loop stops once it is zero, so
							// a starting CX of 0 moves none.
							if (repPrefix) {
								if (regs[1] == 0)
									break;
								regs[1]--;
							}
							writeMem((segs[0] << 4) + regs[7],
									 readMem((segs[dataSeg] << 4) + regs[6]));
							if ((Flags & DF) == 0) {
								regs[7]++;
								regs[6]++;
								regs[7] &= 0xffff;
								regs[6] &= 0xffff;
							}
							else {
								regs[7]--;
								regs[6]--;
								regs[7] &= 0xffff;
								regs[6] &= 0xffff;
							}
							if (wide) {
								// The high byte is one above the low one: with DF set, SI and DI
								// have moved below the low byte, so it is 2 above them.
								tmpA = (Flags & DF) >> 9;
								writeMem((segs[0] << 4) + regs[7] + tmpA,
										 readMem((segs[dataSeg] <<
												  4) +
												 regs[6] + tmpA));
								if ((Flags & DF) == 0) {
									regs[7]++;
									regs[6]++;
									regs[6] &= 0xffff;
									regs[7] &= 0xffff;
								}
								else {
									regs[7]--;
									regs[6]--;
									regs[7] &= 0xffff;
									regs[6] &= 0xffff;
								}
							}
						}
						while (repPrefix);
					}
					else if ((op & 0x6) == 0x6) { // CMPSB, CMPSW
						do {
							if ((repPrefix | repnePrefix) && regs[1] == 0)
								break;
							if (((op & 0x1) == 0))
								wide = false;
							else
								wide = true;
							tmpB = (segs[dataSeg] << 4) + regs[6];
							segAddr = (segs[0] << 4) + regs[7];
							tmpA = readMem(tmpB); // Read both operands for CMP
							tmpC = readMem((segAddr));
// Index manipulation
							if ((Flags & DF) == 0) {
								regs[7]++;
							}
							else {
								regs[7]--;
							}
							if ((Flags & DF) == 0) {
								regs[6]++;
							}
							else {
								regs[6]--;
							}
							if (wide) {
								tmpA |= (readMem(tmpB + 1) << 8);
								tmpC |= (readMem(segAddr + 1) << 8);
								if ((Flags & DF) == 0) {
									regs[7]++;
								}
								else {
									regs[7]--;
								}
								if ((Flags & DF) == 0) {
									regs[6]++;
								}
								else {
									regs[6]--;
								}
							}

							tmpA = subFset(tmpA, tmpC);
							regs[6] = (regs[6] & 0xffff);
							regs[7] = (regs[7] & 0xffff);
							if (repPrefix | repnePrefix) {
								regs[1]--;
								// REPE stops once ZF is clear and REPNE once ZF is set, in both
								// cases after the compare has updated the flags.
								if (regs[1] == 0 ||
									(repPrefix & (Flags & ZF) == 0 ||
									 repnePrefix & (Flags & ZF) != 0)) {
									break;
								}
							}
						}
						while (repPrefix | repnePrefix);
					}
					break;
				case 0xa8:
					if ((op & 0x6) == 0) {
// TEST ACC with IMD8/16
						if (((op & 0x1) == 0))
							wide = false;
						else
							wide = true;
						incPC();
						tmpB = readMem(PC);
						if (wide) {
							incPC();
							tmpB |= (readMem(PC) << 8);
						}
						tmpC = setFlags(getReg(0) & tmpB);
					}
					else if ((op & 0x6) == 0x4) {
// LODSB, LODSW
						do {
							if (repPrefix) {
								if (regs[1] == 0)
									break;
								regs[1]--;
							}
							if (((op & 0x1) == 0))
								wide = false;
							else
								wide = true;
							tmpB = readMem(
									(segs[dataSeg] << 4) +
									regs[6]);
							if ((Flags & DF) == 0) {
								regs[6]++; // INC/DEC SI
							}
							else {
								regs[6]--;
							}
							regs[6] = (regs[6] & 0xffff);
							if (wide) {
								tmpB |= (readMem(
										(segs[dataSeg] <<
										 4) +
										regs[6] + ((Flags & DF) >> 9)) <<
										 8);
								if ((Flags & DF) == 0) {
									regs[6]++; // INC/DEC SI
								}
								else {
									regs[6]--;
								}
								regs[6] = regs[6] & 0xffff;
							}
							setReg(0, tmpB);
						}
						while (repPrefix);
					}
					else if ((op & 0x6) == 0x2) {
// STOSB, STOSW
						do {
							if (repPrefix) {
								if (regs[1] == 0)
									break;
								regs[1]--;
							}
							if (((op & 0x1) == 0))
								wide = false;
							else
								wide = true;
							// The destination is always ES, whatever the prefix.
							tmpB = (segs[0] << 4) + regs[7];
							if ((Flags & DF) == 0) {
								regs[7]++; // INC/DEC DI
							}
							else {
								regs[7]--;
							}
							writeMem(tmpB, regs[0]);
							if (wide) {
								writeMem(tmpB + 1, regs[0] >> 8);
								if ((Flags & DF) == 0) {
									regs[7]++; // INC/DEC DI
								}
								else {
									regs[7]--;
								}
							}
							regs[7] = regs[7] & 0xffff;
						}
						while (repPrefix);
					}
					else if ((op & 0x6) == 0x6) {
// SCASB, SCASW
						do {
							if ((repPrefix | repnePrefix) && regs[1] == 0)
								break;
							if (((op & 0x1) == 0))
								wide = false;
							else
								wide = true;
							tmpB = (segs[0] << 4) + regs[7]; // Destiny is ES
							tmpA = readMem(tmpB);
							if ((Flags & DF) == 0) {
								regs[7]++;
							}
							else {
								regs[7]--;
							}
							if (wide) {
								tmpA |= (readMem(tmpB + 1) << 8);
								if ((Flags & DF) == 0) {
									regs[7]++;
								}
								else {
									regs[7]--;
								}
							}
							tmpA = subFset(getReg(0), tmpA);
							regs[7] = regs[7] & 0xffff;
							if (repPrefix | repnePrefix) {
								regs[1]--;
								if (regs[1] == 0 ||
									(repPrefix & (Flags & ZF) == 0 ||
									 repnePrefix & (Flags & ZF) != 0)) {
									break;
								}
							}
						}
						while (repPrefix | repnePrefix);
					}
					break;
				case 0xB0:
// MOV 8 bit register, immediate
					wide = false;
					incPC();
					setReg(op, readMem(PC));
					break;
				case 0xB8:
// MOV immediate 16 bit
					wide = true;
					incPC();
					tmpB = readMem(PC);
					incPC();
					tmpB |= (readMem(PC) << 8);
					setReg(op, tmpB);
					break;
				case 0xC0:
					if ((op == 0xc2)) { // RET Near imd16
						IP = pop() - 1;
						regs[4] += (readMem(PC + 1) +
									(readMem(PC + 2) << 8));
					}
					else if ((op == 0xc3)) { //RET near
						IP = pop() - 1;
					}
					else if ((op & 0x6) == 0x6) {
// MOV rm, imm 8/16
						tmpB = getOperand(1);
						tmpC = readMem(PC + modLen + 1);
						if (wide)
							tmpC |= (readMem(PC + modLen + 2) << 8);
						setOperand(1, tmpC);
						if (wide)
							IP += modLen + 2;
						else
							IP += (modLen + 1);
					}
					else if ((op & 0x6) == 0x4) {
// far pointer
						farPtr = true;
						tmpA = op & 0x1;
						// Forces word size so getOperand reads a 16-bit offset. tmpA then selects
						// segs[0] (ES) for 0xC4 or segs[3] (DS) for 0xC5.
						op |= 0x1;
						tmpB = getOperand(0);
						farPtr = false;
						modLen1 = modLen;
						segs[3 * tmpA] = tmpC;
						setOperand(1, tmpB);
						if (modLen > modLen1)
							IP += modLen;
						else
							IP += modLen1;
					}
					break;
				case 0xc8:
					if ((op == 0xca)) { // RET far IMD16
						IP = pop() - 1;
						segs[1] = pop();
						regs[4] += readMem(PC + 1) +
								   (readMem(PC + 2) << 8);
					}
					else if (op == 0xcb) {
// RET far
						IP = pop() - 1;
						segs[1] = pop();
					}
					else if (op == 0xcc) { // INT 3
						incPC();
						interrupt(3);
						IP--;
					}
					else if (op == 0xcd) {
// Software interrupt
						IP += 2; // this is for skipping the int instruction on completion
						PC++;
						interrupt(readMem(PC));
						IP--;
					}
					else if (op == 0xce) { // INTO: interrupt on overflow
						// IP is raised by one so interrupt() pushes the address after INTO, then
						// lowered again for the shared IP++.
						if ((Flags & OF) != 0) {
							IP++; // skip
							interrupt(0x4);
							IP--;
						}
					}
					else if (
							(op == 0xcf)) { // IRET
						// IRET pops IP, CS and FLAGS in the reverse order of interrupt(). Only in
						// automatic-EOI mode does it clear inService; otherwise an OUT 0x20,0x20
						// must do it. FLAGS keeps its fixed bits, as with POPF.
						IP = pop() - 1;
						segs[1] = pop();
						Flags = pop() & 0xffd7 | 0xf002;
						if (autoEoi) // EOI automatico: riabilita gli interrupt
							inService = false;
					}
					break;
				case 0xd0:
					if (op == 0xD4) {
//AAM: ascii to asm
						wide = false;
						incPC();
						tmpB = readMem(PC);
// AH = AL / tmpB. AL = AL mod tmpB.
						tmpA = (regs[0] & 0xff); // dividend
						// AH = AL / imm and AL = AL mod imm. Example: AL 0x2F (47) with imm 10
						// gives AH 4, AL 7.
						setReg(4, tmpA / tmpB);
						setReg(0, tmpA - (tmpA / tmpB) * tmpB);
// no flags changed except PZS
						wide = true;
						setFlags(regs[0]);
					}
					if (op == 0xd5) {
//AAD: ASCII adjust before division
						wide = false;
						incPC();
						// AL = AL + AH * imm, truncated to 8 bits. The assignment also puts 0 in
						// AH.
						regs[0] = ((regs[0] & 0xff) + (getReg(4) * readMem(PC))) &
							 0xff;
						setFlags(regs[0]);
					}
					else if (op == 0xD7) {
// XLATB: Table Look-up Translation
						segAddr = (segs[dataSeg] << 4);
						wide = false;
						segAddr += regs[3] + (getReg(0));
						setReg(0, readMem(segAddr));
					}
					else if ((op & 0x6) == 0x2) {
// ROL,ROR,RCL,RCR SHL,SHR,SHL,SAR RM,CL
						tmpB = getOperand(1);
						tmpA = (readMem(PC + 1) >> 3) & 0x7;
						tmpC = regs[1] & 0xff; // tmpC is our iteration
						// A shift count of 0 in CL clears only CF and writes nothing back.
						if (tmpC == 0) {
							Flags &= 0xfffe;
						} // Special case: shift amount is zero, just change flags.
						else {
							int cf = Flags & CF; // RCL and RCR rotate the old carry in
							Flags &= ~CF; // CF takes the last bit shifted out
							switch (tmpA) {
								case 0: // ROL
									tmpA = tmpB;
									if (wide) {
										tmpB = (tmpB << (tmpC - 1));
										tmpA = (tmpA >> (16 - tmpC));
										// After shifting by count - 1, the bit at the top is the
										// last one rotated out, and it goes to CF. Shifting once
										// more and adding the bits moved from the other end
										// completes the rotate.
										Flags |= ((tmpB) >> 15) & 1; // flip CF if mask = 1
										tmpB = (tmpB << 1);
										setOperand(1, tmpB + tmpA);
									}
									else {
										tmpB = (tmpB << (tmpC - 1));
										tmpA = (tmpA >> (8 - tmpC));
										Flags |= ((tmpB) >> 7) & 1;
										tmpB = (tmpB << 1);
										setOperand(1, tmpB + tmpA);
									}
									break;
								case 1: // ROR
									tmpA = tmpB;
									tmpB = (tmpB >> (tmpC - 1));
									Flags |= tmpB & 1; // flip CF if mask = 1
									tmpB = (tmpB >> 1);
									if (wide)
										setOperand(1,
												   tmpB + (tmpA << (16 - tmpC)));
									else
										setOperand(1,
												   tmpB + (tmpA << (8 - tmpC)));
									break;
								case 2: // RCL
									tmpA = tmpB;
									if (wide) {
										tmpB = (tmpB << (tmpC - 1));
										tmpA = (tmpA >> (17 - tmpC));
										setOperand(1,
												   (tmpB << 1) +
												   (cf << (tmpC - 1)) +
												   tmpA);
										Flags |= ((tmpB) >> 15) & 1;
									}
									else {
										tmpB = (tmpB << (tmpC - 1));
										tmpA = (tmpA >> (9 - tmpC));
										setOperand(1,
												   (tmpB << 1) +
												   (cf << (tmpC - 1)) +
												   tmpA);
										Flags |= ((tmpB) >> 7) & 1;
									}
									break;
								case 3: // RCR
									// The operand, CF above it and the operand again above that:
									// shifting right by the count gives the rotated value.
									if (wide) {
										tmpB = tmpB |
											   (cf << 16) | (tmpB <<
												17);
									}
									else {
										tmpB = tmpB | (cf << 8) | (
												tmpB << 9);
									}
									tmpB = (tmpB >> (tmpC - 1));
									setOperand(1, tmpB >> 1);
									Flags |= tmpB & 1; // flip CF if mask = 1
									break;
								case 4: // SHL/SAL
									setFlags(tmpB << tmpC);
									if (wide) {
										tmpB = (tmpB << (tmpC - 1));
										setOperand(1, (tmpB << 1));
										Flags |= (tmpB >> 15) & 1;
									}
									else {
										tmpB = (tmpB << (tmpC - 1));
										setOperand(1, (tmpB << 1));
										Flags |= (tmpB >> 7) & 1;
									}
									break;
								case 5: // SHR
									tmpB = (tmpB >> (tmpC - 1));
									if (wide)
										setOperand(1, (tmpB >> 1));
									else
										setOperand(1, (tmpB >> 1));
									setFlags(tmpB >> 1);
									Flags |= (tmpB & 1); // flip CF if mask = 1
									break;
								case 7: // SAR
									if (wide)
										tmpB = (short) tmpB;
									else
										tmpB = (byte) tmpB;
									tmpB = ((tmpB) >> (tmpC -
													   1)); // [ sign bit preserved
									setOperand(1, setFlags(tmpB >> 1));
									Flags |= (tmpB & 1); //flip CF if mask = 1
									break;
							}
						}
						IP += modLen;
					}
					else if ((op & 0x6) == 0x0) {
// ROL,ROR,RCL,RCR,SHL,SHR,SHL,SAR RM,1
						tmpB = getOperand(0);
						tmpA = (readMem(PC + 1) >> 3) & 0x7;
						int cf = Flags & CF; // RCL and RCR rotate the old carry in
						Flags &= ~CF; // CF takes the bit shifted out
						switch (tmpA) {
							case 0: // ROL
								if (wide) {
									Flags |= (tmpB >> 15); // flip CF if Bit=1
									setOperand(0, (tmpB << 1) | (tmpB >> 15));
								}
								else {
									Flags |= (tmpB >> 7);
									setOperand(0, (tmpB << 1) | (tmpB >> 7));
								}
								break; // ROL
							case 1:
								tmpC = tmpB & 0x1;
								Flags |= (tmpC);
								if (wide) {
									setOperand(0,
											   (tmpB >> 1) | (tmpC << 15));
								}
								else {
									setOperand(0, (tmpB >> 1) | (tmpC << 7));
								}
								break; //ROR
							case 2: if (wide) {
								setOperand(0,
										   (tmpB << 1) | cf);
								Flags |= (tmpB >> 15);
							}
									else {
										setOperand(0,
												   (tmpB << 1) | cf);
										Flags |= (tmpB >> 7);
									}
									break;  //RCL
								case 3: if (wide) {
									setOperand(0,
											   (tmpB >> 1) |
											   (cf << 15));
								}
										else {
											setOperand(0,
													   (tmpB >> 1) |
													   (cf << 7));
										}
										Flags |= (tmpB & 1);
										break; //RCR
									case 4: setFlags(tmpB << 1);
										if (wide) {
										setOperand(0, (tmpB << 1));
										Flags |= (tmpB >> 15);
									}
											else {
												setOperand(0, (tmpB << 1));
												Flags |= (tmpB >> 7);
											}
											break;  // SHL/SAL
										case 5: if (wide) {
											setOperand(0, (tmpB >> 1)); // SHR
										}
												else {
													setOperand(0, (tmpB >> 1)); // SHR 8
												}
												setFlags(tmpB >> 1);
												Flags |= (tmpB & 1);
												break;
											case 7: if (wide) {
												setOperand(0, setFlags(
														   ((tmpB >> 1) +
															(tmpB &
															 0x8000))));
											}
													else {
														setOperand(0, setFlags(
																   ((tmpB >> 1) +
																	(tmpB &
																	 0x80))));
													}
													Flags |= (tmpB & 1);
													break; // SAR
												}
// OF takes the operand's sign bit (after the switch, as SHL and SHR clear it)
						if (wide) {
							if ((tmpB & 0x8000) == 0) {
								Flags &= 0xf7ff;
							}
							else {
								Flags |= OF;
							}
						}
						else {
							if ((tmpB & 0x80) == 0) {
								Flags &= 0xf7ff;
							}
							else {
								Flags |= OF;
							}
						}
												IP += modLen;
					}
					break;
				case 0xe0:
					if ((op == 0xe3)) {
// JCXZ
						if ((regs[1] == 0))
							jmp();
						else
							incPC();
					}
					else if ((op & 0x4) == 0) {
// Loop condition, Prefix counter
						regs[1]--;
						if (regs[1] < 0) {
							regs[1] += 65536;
						}

						// Plain LOOP (0xE2) jumps whenever CX is non-zero. For the others, bit 0
						// of the opcode is compared with ZF (bit 6 of Flags): 0xE0 jumps on ZF
						// clear, 0xE1 on ZF set.
						if ((regs[1] != 0)) {
							if (op == 0xe2)
								jmp();
							else if ((op & 0x1) == (Flags >> 6 & 0x1))
								jmp(); // LOOPE/LOOPNE test ZF
							else
								incPC();
						}
						else
							incPC();
					}
					else if ((op & 0x6) == 0x4) {
// IN accumulator,d8: INP
						if (((op & 0x1) == 0))
							wide = false;
						else
							wide = true;
						incPC();
						setReg(0, portIn(readMem(PC)));
					}
					else if ((op & 0x6) == 0x6) {
// OUT d8,accumulator
						if (((op & 0x1) == 0))
							wide = false;
						else
							wide = true;
						incPC();
						portOut(readMem(PC),getReg(0));
					}
					break;
				case 0xe8:
					if ((op == 0xe8)) {
// Call near relative
						tmpA = readMem(PC + 1);
						tmpA |= (readMem(PC + 2) << 8);
						// Pushes the address after the 3-byte CALL. IP += rel + 2, plus the shared
						// IP++, gives IP + 3 + rel.
						push(IP + 3);
						IP += (tmpA + 2);
					}
					else if ((op == 0xe9)) {
// Long jump
						tmpA = readMem(PC + 1);
						tmpA |= (readMem(PC + 2) << 8);
						IP += (tmpA + 2);
					}
					else if (

							(op == 0xea)) { // Direct Jump Far
						IP = (readMem(PC + 1) +
							  (readMem(PC + 2) << 8) - 1);
						segs[1] = (readMem(PC + 3) +
								   (readMem(PC + 4) << 8));
					}
					else if ((op == 0xeb)) {
// Short jump
						jmp(); // Wrapper for common operation
					}
					else if ((op & 0x6) == 0x4) {
// IN acccumator,DX
						if (((op & 0x1) == 0))
							wide = false;
						else
							wide = true;
						setReg(0, portIn(regs[2]));
					}
					else if ((op & 0x6) == 0x6) {
// OUT DX,accumulator
						if (((op & 0x1) == 0))
							wide = false;
						else
							wide = true;
						portOut(regs[2],getReg(0));
					}
					break;
				case 0xf0:
					if ((op == 0xf0)) { // LOCK
//not supported, multiprocessor
						prefixPending = true;
					}
					else if ((op == 0xf2)) {
// REPNE/REPNZ prefix
						repnePrefix = true;
						prefixPending = true;
					}
					else if (

							(op == 0xf3)) {
// REPE/REPZ prefix.
						prefixPending = true;
						repPrefix = true;
					}
					else if ((op == 0xf5)) {

// cmc
						Flags ^= CF; // change the carry bit with a XOR

					}
					else if ((op & 0x6) == 0x6) {
// GRP3 Opcodes rm,8/16
						tmpB = getOperand(1);
						tmpA = (readMem(PC + 1) >> 3) & 0x7;
						switch (tmpA) {
// TEST
							case 0:
								IP += modLen + 1;
								PC += (modLen + 1);
								tmpC = readMem(PC);
								if (wide) {
									incPC();
									tmpC |= readMem(PC) << 8;
								}
								tmpB = setFlags(tmpC & tmpB);
								break;
// NOT
							case 2: setOperand(1, ~tmpB); // CF unchange
								IP += modLen;
								break;
// NEG
							case 3: // To negate a number, subtract
// it from zero. Same as SUB 0-tmpB
								tmpB = 0 - tmpB;
								tmpB = setFlags(tmpB);
								if (tmpB != 0) // if tmpB ! Zero, set the carry
									Flags |= (CF);
								setOperand(1, tmpB);
								IP += modLen;
								break;
// MUL
							case 4: if (wide) {
								wideResult = ((long) regs[0] * tmpB);
								if ((wideResult >> 16) != 0) // DX is not 0
									Flags |= (CF | OF);
								else
									Flags &= 0xf7fe;
								// write the result to DX:AX
								regs[0] = (int) wideResult & 0xffff;
								regs[2] = ((int) wideResult >> 16) & 0xffff;
							}
								else {
									regs[0] = (getReg(0) * tmpB);
									if ((regs[0]) > 0xFF) { // AH is not 0
										Flags |= (CF | OF);
										regs[0] &= 0xFFFF;
									}
									else
										Flags &= 0xf7fe;
								}
								IP += modLen;
								break;

// IMUL
							case 5: if (wide) {
								// sign-extend both operands
								if ((tmpB & 0x8000) != 0)
									tmpB -= 65536;
								if ((regs[0] & 0x8000) != 0)
									regs[0] -= 65536;
								wideResult = ((long) regs[0] * tmpB);
								if (wideResult != (short) wideResult) // DX:AX is not AX sign-extended
									Flags |= (CF | OF);
								else
									Flags &= 0xf7fe;
								regs[0] = (int) wideResult & 0xffff;
								regs[2] = ((int) wideResult >> 16) & 0xffff;

							}
									else {
										regs[0] = ((byte) getReg(0) * (byte) tmpB) & 0xFFFF;
										if ((byte) regs[0] != (short) regs[0]) { // AX is not AL sign-extended
											Flags |= (CF | OF);
											regs[0] &= 0xFFFF;
										}
										else
											Flags &= 0xf7fe;
									}
									IP += modLen;
									break;
// DIV
							case 6: if (tmpB == 0) {
//Emulate divide by zero interrupt: the 8086 pushes the address of the next instruction
								IP += modLen + 1;
								interrupt(0);
								IP--;
								break;
							}
									if (wide) {
										wideResult = (regs[0] + ((long)regs[2]<<16));
										tmpC = (int)(wideResult / tmpB);
										tmpB = (int) (wideResult - (wideResult / tmpB)*tmpB);
										regs[0] = tmpC & 0xffff;
										regs[2] = tmpB & 0xffff;
									}
									else {
										tmpA = regs[0]; // AX, before AL is overwritten
										setReg(0, tmpA / tmpB);
										setReg(4, (tmpA - (tmpA / tmpB)*tmpB));
									}
									IP += modLen;
									break;

// IDIV
							case 7: if (tmpB == 0) {
//Emulate divide by zero interrupt: the 8086 pushes the address of the next instruction
								IP += modLen + 1;
								interrupt(0);
								IP--;
								break;
							}
									if (wide) {

										// DX:AX and the divisor as signed numbers. Java, like the 8086,
										// rounds the quotient toward 0.
										wideResult = (regs[0] + ((long)regs[2]<<16));
										tmpC = (int) wideResult;
										if ((tmpB & 0x8000) != 0)
											tmpB -= 65536;
										tmpA = tmpC - (tmpC/tmpB)*tmpB;
										tmpC = tmpC/tmpB;
										regs[0] = tmpC & 0xffff;
										regs[2] = tmpA & 0xffff;
									}
									else {
										tmpA = (short) regs[0];
										tmpC = (byte) tmpB;
										setReg(4, (tmpA - (tmpA/tmpC)*tmpC));
										tmpC = tmpA/tmpC;
										setReg(0, tmpC);
									}
									IP += modLen;
									break;
							default:
								break;
						}
					}
					break;
				case 0xf8:
					switch (op & 0xfe) {
// CLC, STC
						case 0xf8:
							Flags &= 0xfffe;
							if ((op & 0x1) != 0)
								Flags |= CF;
							break;
// CLI, STI
						case 0xfa:
							Flags &= 0xfdff;
							if ((op & 0x1) != 0)
								Flags |= IF;
							break;
// CLD, STD
						case 0xfc:
							Flags &= 0xfbff;
							if ((op & 0x1) != 0)
								Flags |= DF;
							break;
// GRP5 Operations
						default:
							farPtr = true;
							tmpB = getOperand(1);
							farPtr = false;
							tmpA = (readMem(PC + 1) >> 3) & 0x7;
							switch (tmpA) {
								case 0: //INC
									tmpC = (Flags & CF);
									setOperand(1, addFset(tmpB, 1));
									Flags = Flags & ~CF | tmpC; // maintain old carry flag
									IP += modLen;
									break;
								case 1: //DEC
									tmpC = (Flags & CF);
									setOperand(1, subFset(tmpB, 1));
									Flags = Flags & ~CF | tmpC; // maintain old carry flag
									IP += modLen;
									break;
								case 2: // CALL NEAR RM
									// Return address = IP + opcode + ModRM/displacement bytes,
									// i.e. the start of the next instruction.
									push(IP + modLen + 1);
									IP = tmpB - 1;
									break; //operand is an offset
								case 3: // FAR CALL
									push(segs[1]);
									push(IP + modLen + 1);
									IP = tmpB - 1;
									segs[1] = tmpC; //operand is segment
									break;
								case 4: // JMP NEAR
									IP = tmpB - 1;
									break;
								case 5: // FAR JMP
									IP = tmpB - 1;
									segs[1] = tmpC;
									break;
								case 6: // PUSH RM
									push(tmpB);
									IP += modLen;
									break;
								default:
									break;
							}
					}
					break;
			}
			// Every handler leaves IP on the last byte of its instruction, and this increment
			// steps past it. That is why jumps and returns store target - 1. For example, RET pops
			// 0x0123, stores 0x0122, and execution resumes at 0x0123.
			IP++;
			if ((Flags & TF) != 0)
				interrupt(1); // Trap 1
			else {
				// PC is rebuilt from CS:IP after every instruction. When TF is set, interrupt(1)
				// sets PC itself.
				IP &= 0xFFFF;
				PC = ((segs[1] << 4) + IP);
			}
		}
		while (prefixPending);
	}

	public void run() {
		// Only the thread started by the constructor runs the loop. Each batch executes
		// stepsPerFrame + 1 = 512 instructions before the keys are polled.
		if (this.thread == Thread.currentThread()) {
			for (;;) { // The infamous endless loop
// Each loop executes a batch of ops
				if (running) {
					for (int i = 0; i <= stepsPerFrame; ++i) {
						step();
					}
// Keyboard polling
					if ((port61 & 0x80) == 0) {
						// The keypad is polled only while bit 7 of port 0x61 is clear. Each key
						// maps to a byte at keyTable + n. A press puts that make code in keyCode,
						// the release ORs in bit 7 for the break code, and each raises IRQ 1 once;
						// irqRaised stays clear until the CPU has taken the IRQ.
						int keys = getKeyStates();
						if (keys != 0) {
							if (keyIdle) {
								keyIdle = false;
								irqRaised = false;
								if ((keys & GAME_A_PRESSED) != 0)
									keyCode = mem[keyTable];
								else if ((keys & UP_PRESSED) != 0)
									keyCode = mem[keyTable +
											 1];
								else if ((keys & GAME_B_PRESSED) != 0)
									keyCode = mem[keyTable +
											 2];
								else if ((keys & LEFT_PRESSED) != 0)
									keyCode = mem[keyTable +
											 3];
								else if ((keys & FIRE_PRESSED) != 0)
									keyCode = mem[keyTable +
											 4];
								else if ((keys & RIGHT_PRESSED) != 0)
									keyCode = mem[keyTable +
											 5];
								else if ((keys & GAME_C_PRESSED) != 0)
									keyCode = mem[keyTable +
											 6];
								else if ((keys & DOWN_PRESSED) != 0)
									keyCode = mem[keyTable +
											 7];
								else if ((keys & GAME_D_PRESSED) != 0)
									keyCode = mem[keyTable +
											 8];
							}
						}
						else if (!keyIdle) {
							keyIdle = true;
							keyCode |= 0x80;
							irqRaised = false;
						}
						if (!irqRaised & keyCode != 0) {
							irqInt(1);
						}
					}
					// flushGraphics runs only when a video write or mode change has drawn
					// something since the last batch.
					if (screenChanged) {
						flushGraphics();
						screenChanged = false;
					}
				}
				else {
					// Access keypad even when not running app: scroll the view
					int keys = getKeyStates();
					// While paused, the direction keys move the view over the 80 x 25 text page,
					// and the screen is repainted from video memory. A tap moves the view one
					// cell; a held key goes on moving it, one cell after each wait.
					if ((keys & ((LEFT_PRESSED)
											| (DOWN_PRESSED)
											| (UP_PRESSED)
											| (RIGHT_PRESSED)))
							!= 0) {
						if ((keys & (RIGHT_PRESSED)) != 0)
							--viewX;
						if ((keys & (LEFT_PRESSED)) != 0)
							++viewX;
						if ((keys & (DOWN_PRESSED)) != 0)
							--viewY;
						if ((keys & (UP_PRESSED)) != 0)
							++viewY;
						redraw();
						try {
							Thread.sleep(150);
						} catch (InterruptedException e) {
						}
						// The key state read last is latched even when the key has since been
						// let go: drop it, so that only a key still held moves the view again.
						getKeyStates();
					}
				}
			}
		}
	}

	/* Key 0 pauses or resumes the emulation. */
	protected void keyPressed(int code) {
		switch (code) {
			case KEY_NUM0:
				if (running) {
					running = false;
				} else {
					running = true;
		}
		break;
	}
	}
}
