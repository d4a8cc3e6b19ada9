; Test floppy: a 1.44 MB image whose boot sector prints through the ROM, does arithmetic, string
; and far-call work, reads sectors in a mixed order and then echoes INT 16h keys, each word kept
; at 0000:0502 on (count of bytes at 0000:0500) and printed in hex.
	cpu	8086
	org	7C00h

	xor	ax, ax
	mov	ds, ax
	mov	es, ax
	mov	ss, ax
	mov	sp, 7C00h
	mov	[500h], ax
	mov	si, hello
	call	print
; 1234 in decimal: div bl, cmp ax, imm8
	mov	ax, 1234
	mov	bl, 10
	xor	cx, cx
.digit:	div	bl
	mov	dl, ah
	add	dl, '0'
	push	dx
	inc	cx
	xor	ah, ah
	cmp	ax, 0
	jne	.digit
.out:	pop	ax
	mov	ah, 0Eh
	int	10h
	loop	.out
; far call and retf, an interrupt handler called as DOS chains one, rep movsb
	call	0:farproc
	mov	ax, 0E21h
	pushf
	call	far [10h * 4]
	mov	si, copied
	mov	di, 600h
	mov	cx, copied.end - copied
	rep	movsb
	mov	si, 600h
	call	print
; sectors, out of order: later tracks, head 1, and back
	mov	si, reads
.read:	mov	ch, [si]
	mov	dh, [si + 1]
	mov	cl, [si + 2]
	xor	dl, dl
	mov	bx, 800h
	mov	ax, 0201h
	int	13h
	push	si
	mov	si, 800h
	jnc	.ok
	mov	si, failed
.ok:	call	print
	pop	si
	add	si, 3
	cmp	si, reads.end
	jb	.read
; keys
.key:	mov	ah, 0
	int	16h
	mov	di, [500h]
	mov	[di + 502h], ax
	add	word [500h], 2
	mov	bx, ax
	mov	cx, 4
.hex:	push	cx
	mov	cl, 4
	rol	bx, cl
	pop	cx
	mov	al, bl
	and	al, 0Fh
	add	al, '0'
	cmp	al, '9'
	jbe	.char
	add	al, 7
.char:	mov	ah, 0Eh
	int	10h
	loop	.hex
	mov	ax, 0E20h
	int	10h
	jmp	.key

farproc: push	cs
	mov	ax, .back
	push	ax
	mov	si, fartext
	retf
.back:	call	print
	retf

print:	lodsb
	or	al, al
	jz	.end
	mov	ah, 0Eh
	int	10h
	jmp	print
.end:	ret

hello:	db	'Boot ok', 13, 10, 0
fartext: db	' far', 0
copied:	db	13, 10, 'rep movsb', 13, 10, 0
.end:
failed:	db	'error ', 0
reads:	db	1, 1, 5,  0, 1, 1,  0, 0, 2,  2, 0, 18,  0, 0, 2
.end:

	times	510 - ($ - $$) db 0
	dw	0AA55h

; each sector tells where it lies: track, head and sector
%macro sector 4
	times	((%1 * 2 + %2) * 18 + %3 - 1) * 512 - ($ - $$) db 0
	db	%4, ' ', 0
%endmacro
	sector	0, 0, 2, 'T0H0S2'
	sector	0, 1, 1, 'T0H1S1'
	sector	1, 1, 5, 'T1H1S5'
	sector	2, 0, 18, 'T2H0S18'
	times	1474560 - ($ - $$) db 0
