; ROM BIOS of the emulator: the 64 KB at F000:0000 that Emul loads from /bios.rom. The CPU
; starts at F000:FFF0. Offsets 1E00h-1E2Fh stay free for the CRTC registers that portIn and
; portOut keep there, 2000h holds the font (drawChar) and 2C00h the key table (run).
	cpu	8086
	org	0

BDA	equ	40h		; BIOS data area
VIDEO	equ	0B800h
CRTC	equ	3B4h		; 6845 index port, data at 3B5h
KBUF	equ	1Eh		; keyboard ring buffer, 0040:001E-003D
KBUF_END equ	3Eh

start:	cli
	xor	ax, ax
	mov	ss, ax
	mov	sp, 7C00h
	mov	es, ax
	mov	ax, cs
	mov	ds, ax
	cld
; interrupt vectors 00h-1Fh
	xor	di, di
	mov	si, vectors
	mov	cx, 32
.vec:	movsw
	mov	ax, cs
	stosw
	loop	.vec
; BIOS data area
	mov	ax, BDA
	mov	es, ax
	xor	di, di
	xor	ax, ax
	mov	cx, 128
	rep	stosw
	mov	word [es:10h], 0021h	; equipment: one floppy, 80 x 25 colour
	mov	word [es:13h], 640	; memory size in KB
	mov	ax, KBUF
	mov	[es:1Ah], ax		; head
	mov	[es:1Ch], ax		; tail
	mov	[es:80h], ax		; buffer start
	mov	word [es:82h], KBUF_END	; buffer end
	mov	word [es:63h], CRTC
; 8259: after an ICW1 with bit 0 set, portOut reads three bytes on port 21h: 01h for manual
; EOI, one it skips, then the vector base (IRQ 1 comes as INT 9). The mask follows.
	mov	al, 11h
	out	20h, al
	mov	al, 01h
	out	21h, al
	mov	al, 04h
	out	21h, al
	mov	al, 08h
	out	21h, al
	mov	al, 0FCh		; IRQ 0 and 1
	out	21h, al
	sti
	mov	ax, 0003h		; 80 x 25 text, cleared
	int	10h
	int	19h

vectors:
	dw	iret_, iret_, iret_, iret_, iret_, iret_, iret_, iret_
	dw	irq_, int9, irq_, irq_, irq_, irq_, irq_, irq_
	dw	int10, int11, int12, int13, int14, int15, int16, int17
	dw	int18, int19, int1a, iret_, iret_, iret_, dpt, iret_

; diskette parameter table (INT 1Eh) of a 1.44 MB drive: 18 sectors of 512 bytes a track
dpt:	db	0DFh, 02h, 25h, 02h, 18, 1Bh, 0FFh, 6Ch, 0F6h, 0Fh, 08h

irq_:	push	ax
	mov	al, 20h
	out	20h, al
	pop	ax
iret_:	iret

; INT 13h is answered by Emul.interrupt, which never reads this vector; a far call to it
; (a DOS that hooks INT 13h) comes here.
int13:	int	13h
	retf	2

int11:	push	ds
	mov	ax, BDA
	mov	ds, ax
	mov	ax, [10h]
	pop	ds
	iret

int12:	push	ds
	mov	ax, BDA
	mov	ds, ax
	mov	ax, [13h]
	pop	ds
	iret

; no serial port, printer or AT services
int14:	mov	ah, 80h			; time-out
	iret
int15:	mov	ah, 86h
	stc
	retf	2
int17:	mov	ah, 01h			; time-out
	iret

int18:	sti
	mov	si, nobasic
	call	print
.halt:	jmp	.halt

; boot: track 0, head 0, sector 1 into 0000:7C00. The image is opened just after the machine
; starts, so the first reads fail: retry, with a message when they go on failing.
int19:	sti
	mov	bp, 8
.try:	xor	ax, ax
	mov	es, ax
	mov	bx, 7C00h
	mov	ax, 0201h
	mov	cx, 1
	xor	dx, dx
	int	13h
	jnc	.boot
	xor	cx, cx
.wait:	loop	.wait
	dec	bp
	jnz	.try
	mov	si, nodisk
	call	print
	jmp	.try
.boot:	jmp	0:7C00h

; tick count: nothing raises IRQ 0 here, so it only moves when set
int1a:	push	ds
	push	bx
	mov	bx, BDA
	mov	ds, bx
	cmp	ah, 1
	ja	.out
	je	.set
	mov	dx, [6Ch]
	mov	cx, [6Eh]
	mov	al, [70h]
	mov	byte [70h], 0
	jmp	short .out
.set:	mov	[6Ch], dx
	mov	[6Eh], cx
	mov	byte [70h], 0
.out:	pop	bx
	pop	ds
	iret

; prints the text at CS:SI, up to a 0
print:	cs	lodsb
	or	al, al
	jz	.end
	mov	ah, 0Eh
	int	10h
	jmp	print
.end:	ret

; keyboard: a make code from port 60h goes into the buffer as its INT 16h word
int9:	push	ax
	push	bx
	push	si
	push	ds
	in	al, 60h
	test	al, 80h
	jnz	.eoi			; break code
	mov	bx, keys
	xor	si, si
.find:	cmp	al, [cs:bx+si]
	je	.found
	inc	si
	cmp	si, 9
	jb	.find
	jmp	short .eoi
.found:	mov	ah, al
	mov	al, [cs:bx+si+9]	; its ASCII code
	mov	bx, BDA
	mov	ds, bx
	mov	bx, [1Ch]
	lea	si, [bx+2]
	cmp	si, KBUF_END
	jb	.room
	mov	si, KBUF
.room:	cmp	si, [1Ah]
	je	.eoi			; buffer full
	mov	[bx], ax
	mov	[1Ch], si
.eoi:	mov	al, 20h
	out	20h, al
	pop	ds
	pop	si
	pop	bx
	pop	ax
	iret

; 00h waits for a key, 01h tells the next one (ZF set: none), 02h the shift flags
int16:	sti
	push	bx
	push	ds
	mov	bx, BDA
	mov	ds, bx
	cmp	ah, 1
	je	.peek
	ja	.shift
.wait:	cli
	mov	bx, [1Ah]
	cmp	bx, [1Ch]
	jne	.get
	sti
	hlt
	jmp	.wait
.get:	mov	ax, [bx]
	inc	bx
	inc	bx
	cmp	bx, KBUF_END
	jb	.head
	mov	bx, KBUF
.head:	mov	[1Ah], bx
	sti
	jmp	short .out
.peek:	mov	bx, [1Ah]
	cmp	bx, [1Ch]
	mov	ax, [bx]
	pop	ds
	pop	bx
	retf	2
.shift:	mov	al, [17h]
.out:	pop	ds
	pop	bx
	iret

; video: text services on page 0 at B800:0000. The registers are saved on the stack and the
; functions return values in the saved copies: [bp] AX, [bp+2] BX, [bp+4] CX, [bp+6] DX.
int10:	sti
	cld
	push	ds
	push	es
	push	si
	push	di
	push	bp
	push	dx
	push	cx
	push	bx
	push	ax
	mov	bp, sp
	mov	si, BDA
	mov	ds, si
	mov	si, VIDEO
	mov	es, si
	cmp	ah, 0Fh
	ja	.out
	mov	al, ah
	cbw
	shl	ax, 1
	mov	si, ax
	mov	ax, [bp]
	call	[cs:vfunc+si]
.out:	pop	ax
	pop	bx
	pop	cx
	pop	dx
	pop	bp
	pop	di
	pop	si
	pop	es
	pop	ds
	iret

vfunc:	dw	setmode, cursh, setcur, getcur, none, none, scrup, scrdn
	dw	readca, writeca, writec, none, none, none, tty, getmode

; 00h: 80 x 25 text. The CRTC takes width, height and start; the mode port adds B1000h to the
; start (7000h gives B8000h) and, with bit 3 clear, clears the page.
setmode: mov	byte [49h], 3
	mov	word [4Ah], 80
	mov	word [4Ch], 1000h
	xor	ax, ax
	mov	[4Eh], ax
	mov	[50h], ax
	mov	[62h], al
	mov	word [60h], 0607h
	mov	byte [84h], 24
	mov	dx, CRTC
	mov	ax, 5001h
	call	crtc
	mov	ax, 1906h
	call	crtc
	mov	ax, 700Ch
	call	crtc
	mov	ax, 000Dh
	call	crtc
	mov	dl, 0B8h
	mov	al, 01h
	out	dx, al
	xor	di, di
	mov	ax, 0720h
	mov	cx, 80 * 25
	rep	stosw
none:	ret

; AH into CRTC register AL
crtc:	out	dx, al
	inc	dx
	mov	al, ah
	out	dx, al
	dec	dx
	ret

cursh:	mov	[60h], cx
	ret

setcur:	mov	[50h], dx
	ret

getcur:	mov	ax, [50h]
	mov	[bp+6], ax
	mov	ax, [60h]
	mov	[bp+4], ax
	ret

getmode: mov	al, [49h]
	mov	ah, [4Ah]
	mov	[bp], ax
	mov	byte [bp+3], 0		; page
	ret

readca:	mov	dx, [50h]
	call	cell
	mov	ax, [es:di]
	mov	[bp], ax
	ret

; 09h: AL with attribute BL, CX times; 0Ah: AL CX times, the attributes kept
writeca: mov	dx, [50h]
	call	cell
	mov	ah, bl
	rep	stosw
	ret

writec:	mov	dx, [50h]
	call	cell
.next:	stosb
	inc	di
	loop	.next
	ret

; 0Eh: AL at the cursor, which moves on; CR, LF, BS and BEL act
tty:	mov	dx, [50h]
	cmp	al, 13
	je	.cr
	cmp	al, 10
	je	.lf
	cmp	al, 8
	je	.bs
	cmp	al, 7
	je	.done
	call	cell
	stosb
	inc	dl
	cmp	dl, 80
	jb	.done
	xor	dl, dl
.lf:	inc	dh
	cmp	dh, 25
	jb	.done
	dec	dh
	push	dx
	mov	ax, 0601h
	mov	bh, 07h
	xor	cx, cx
	mov	dx, 184Fh
	call	scrup
	pop	dx
	jmp	short .done
.cr:	xor	dl, dl
	jmp	short .done
.bs:	or	dl, dl
	jz	.done
	dec	dl
.done:	mov	[50h], dx
	ret

; 06h/07h: the window CH,CL-DH,DL up/down by AL lines (0: all), new lines in attribute BH.
; Each pass moves it one line, from the row at the start edge on.
scrdn:	mov	bp, -160
	xchg	ch, dh
	jmp	short scroll
scrup:	mov	bp, 160
scroll:	push	ds
	push	es
	pop	ds
	mov	bl, dh
	sub	bl, ch
	jns	.rows
	neg	bl
.rows:	inc	bl			; BL: rows in the window
	cmp	al, bl
	jb	.some
	xor	al, al
.some:	or	al, al
	jnz	.lines
	mov	al, bl
.lines:	push	dx
	mov	dx, cx
	call	cell			; DI: first cell of the start row
	pop	dx
	sub	dl, cl
	inc	dl
	mov	cl, dl
	xor	ch, ch			; CX: columns
.pass:	push	di
	mov	dl, bl
.copy:	dec	dl
	jz	.fill
	push	cx
	push	di
	lea	si, [bp+di]
	rep	movsw
	pop	di
	pop	cx
	add	di, bp
	jmp	.copy
.fill:	push	ax
	push	cx
	mov	ah, bh
	mov	al, ' '
	rep	stosw
	pop	cx
	pop	ax
	pop	di
	dec	al
	jnz	.pass
	pop	ds
	ret

; DI = offset of the cell at row DH, column DL
cell:	push	ax
	mov	al, 80
	mul	dh
	add	al, dl
	adc	ah, 0
	shl	ax, 1
	mov	di, ax
	pop	ax
	ret

nodisk:	db	'No floppy image, retrying', 13, 10, 0
nobasic: db	'No ROM BASIC', 13, 10, 0

	times	1E00h-($-$$) db 0	; CRTC registers
	times	2000h-($-$$) db 0
font:	times	12 db 0			; glyph 0 blank, as on a PC
	incbin	"font.psf", 4 + 12, 255 * 12
	times	2C00h-($-$$) db 0
; scan codes of the keys that the nine game keys stand for, in run()'s order: GAME_A Esc, UP,
; GAME_B Y, LEFT, FIRE Enter, RIGHT, GAME_C N, DOWN, GAME_D Space; then their ASCII codes
keys:	db	01h, 48h, 15h, 4Bh, 1Ch, 4Dh, 31h, 50h, 39h
	db	1Bh, 0, 'y', 0, 0Dh, 0, 'n', 0, ' '

	times	0FFF0h-($-$$) db 0
	jmp	0F000h:start
	times	10000h-($-$$) db 0
