/*
 * Checks the older Processor6502 core, built beside a fresh console instead of the console's own
 * processor. It covers decimal arithmetic in 8- and 16-bit widths, PEI, a native-mode COP and an
 * NMI that ends a WAI.
 */
package snes;

import static org.junit.Assert.*;

import org.junit.Test;

public class Processor6502Test {

	SNES snes;
	Processor6502 cpu;
	
	void poke(int address, int... bytes) {
		for(int i = 0; i < bytes.length; i++) snes.memory.writeByte(address + i, (byte)bytes[i]);
	}
	
	/** The older core on a new console, code at 00:8000 and an RTI handler at 00:9000. */
	void start(int instructions, int... code) {
		snes = new SNES();
		cpu = new Processor6502(snes);
		poke(0x8000, code);
		poke(0xfffc, 0x00, 0x80);
		// The vectors each test pokes all point at this single RTI.
		poke(0x009000, 0x40);
		cpu.reset();
		for(int i = 0; i < instructions; i++) cpu.doAnInstruction();
	}
	
	@Test
	public void decimalAddAndSubtractInBothWidths() {
		start(19,
			0xf8, 0x18, 0xa9, 0x19, 0x69, 0x01, 0x85, 0x10, // SED CLC LDA #$19 ADC #$01 STA $10
			0x38, 0xa9, 0x10, 0xe9, 0x01, 0x85, 0x11,       // SEC LDA #$10 SBC #$01 STA $11
			0x18, 0xfb, 0xc2, 0x30,                         // CLC XCE REP #$30
			0x38, 0xa9, 0x00, 0x10, 0xe9, 0x01, 0x00,       // SEC LDA #$1000 SBC #$0001
			0x85, 0x12,                                     // STA $12
			0x38, 0xa9, 0x00, 0x00, 0xe9, 0x01, 0x00);      // SEC LDA #$0000 SBC #$0001
		assertEquals(0x20, snes.memory.readByte(0x10));
		assertEquals(0x09, snes.memory.readByte(0x11));
		// Decimal 1000 minus 1 is 0999, stored little-endian, so $12 holds 99 and $13 holds 09;
		// the mask undoes readByte's sign.
		assertEquals(0x99, snes.memory.readByte(0x12) & 0xff);
		assertEquals(0x09, snes.memory.readByte(0x13));
		// Decimal 0000 minus 1 wraps to 9999 with carry clear, which marks a borrow.
		assertEquals(0x9999, cpu.A);
		assertFalse(cpu.CARRY);
	}
	
	@Test
	public void peiPushesTheWordAtTheDirectPageAddress() {
		start(0, 0xd4, 0x10);       // PEI ($10)
		poke(0x000010, 0x34, 0x12);
		cpu.doAnInstruction();
		// The stack starts at 01ff after reset, so the high byte lands at 01ff and the low byte at
		// 01fe.
		assertEquals(0x34, snes.memory.readByte(0x01fe));
		assertEquals(0x12, snes.memory.readByte(0x01ff));
	}
	
	@Test
	public void nativeCopAndAnInterruptDuringWai() {
		start(2, 0x18, 0xfb);       // CLC XCE
		poke(0x128002, 0x02, 0xee); // COP in bank 0x12
		poke(0xffe4, 0x00, 0x90);
		// Set after CLC XCE, so the COP at 12:8002 runs from bank 0x12, and its handler must be
		// entered in bank 0.
		cpu.PBR = 0x12;
		cpu.doAnInstruction();
		assertEquals(0, cpu.PBR);
		assertEquals(0x9000, cpu.PC);
		
		start(2, 0xcb, 0xea);       // WAI NOP
		poke(0xfffa, 0x00, 0x90);
		// NMI enters the handler at once, so the one step runs its RTI and resumes at 8001, past
		// the WAI.
		cpu.NMI();
		cpu.doAnInstruction();
		assertEquals(0x8001, cpu.PC);
		assertFalse(cpu.waitForInterrupt);
	}
}
