/*
 * Drives the console's own 65816 through small hand-assembled programs poked at 00:8000, then
 * checks registers, flags and memory after a counted number of steps. start resets into emulation
 * mode, and startNative first switches to native 16-bit mode. interrupt installs a one-RTI handler
 * so each interrupt kind can be entered and then returned from. Each count passed to run must
 * match the instructions placed, because nothing stops execution at the end of the code.
 */
package snes;

import static org.junit.Assert.*;

import org.junit.Test;

public class Processor65816Test {

	SNES snes;
	Processor65816 cpu;
	
	void poke(int address, int... bytes) {
		for(int i = 0; i < bytes.length; i++) snes.memory.writeByte(address + i, (byte)bytes[i]);
	}
	
	int word(int address) {
		// Little-endian 16-bit read; masking each byte stops readByte's sign extension from
		// spilling into the result.
		return (snes.memory.readByte(address) & 0xff) | ((snes.memory.readByte(address + 1) & 0xff) << 8);
	}
	
	void run(int instructions) {
		for(int i = 0; i < instructions; i++) cpu.doAnInstruction();
	}
	
	/** A new console with code at 00:8000, reset: emulation mode with 8-bit registers. */
	void start(int... code) {
		snes = new SNES();
		cpu = snes.cpu;
		poke(0x8000, code);
		// Reset vector pointing at 00:8000, low byte first.
		poke(0xfffc, 0x00, 0x80);
		cpu.reset();
	}
	
	/** Code at 00:8004, after CLC XCE REP #$30 has put the processor in native 16-bit mode. */
	void startNative(int... code) {
		start(0x18, 0xfb, 0xc2, 0x30);
		// The test program follows the 4 setup bytes; run(3) executes only the setup, so each
		// test's own count starts at its first instruction.
		poke(0x8004, code);
		run(3);
	}
	
	@Test
	public void loadsAndStoresThroughEachAddressingMode() {
		startNative(
			0xa9, 0x34, 0x12,       // LDA #$1234
			0x85, 0x20,             // STA $20
			0xa2, 0x02, 0x00,       // LDX #2
			0xa9, 0x78, 0x56,       // LDA #$5678
			0x95, 0x20,             // STA $20,X
			0xa5, 0x20,             // LDA $20
			0x8f, 0x00, 0x10, 0x7e, // STA $7e1000
			0xa9, 0x00, 0x10,       // LDA #$1000
			0x85, 0x30,             // STA $30
			0xa9, 0x7e, 0x00,       // LDA #$007e
			0x85, 0x32,             // STA $32: [$30] points at 7e:1000
			0xad, 0x22, 0x00,       // LDA $0022
			0xa0, 0x02, 0x00,       // LDY #2
			0x97, 0x30,             // STA [$30],Y
			0xa7, 0x30,             // LDA [$30]
			0x8d, 0x40, 0x00,       // STA $0040
			0xaf, 0x02, 0x10, 0x7e, // LDA $7e1002
			0x92, 0x30,             // STA ($30)
			0xa1, 0x2e,             // LDA ($2e,X)
			0x91, 0x30,             // STA ($30),Y
			0xbd, 0x1e, 0x00,       // LDA $001e,X
			0x8d, 0x42, 0x00);      // STA $0042
		// One step per instruction line above, 22 in all.
		run(22);
		assertEquals(0x1234, word(0x000020));
		assertEquals(0x5678, word(0x000022));
		assertEquals(0x1234, word(0x7e1000));
		// STA [$30],Y writes 5678, read from $0022, through the 24-bit pointer to 7e:1000 plus 2.
		assertEquals(0x5678, word(0x7e1002));
		// LDA [$30] reads 1234 from 7e:1000 and STA $0040 copies it.
		assertEquals(0x1234, word(0x000040));
		// LDA $7e1002 gives 5678, and STA ($30) writes it through the 16-bit pointer into the data
		// bank, 0 here, at 1000.
		assertEquals(0x5678, word(0x001000));
		// LDA ($2e,X) takes its pointer from $2e+2 = $30, reading 5678 again, and STA ($30),Y
		// writes it to 1000+2.
		assertEquals(0x5678, word(0x001002));
		// LDA $001e,X reads $0020, which holds 1234.
		assertEquals(0x1234, word(0x000042));
	}
	
	@Test
	public void addAndSubtractSetCarryAndOverflow() {
		start(
			0x18, 0xa9, 0x7f, 0x69, 0x01, // CLC LDA #$7f ADC #$01
			0x38, 0xa9, 0x80, 0xe9, 0x01, // SEC LDA #$80 SBC #$01
			0x38, 0xa9, 0x00, 0xe9, 0x01, // SEC LDA #$00 SBC #$01
			0xf8, 0x18, 0xa9, 0x99, 0x69, 0x01); // SED CLC LDA #$99 ADC #$01
		run(3);
		assertEquals(0x80, cpu.A);
		// 7f + 1 crosses into negative: signed overflow, no carry.
		assertTrue(cpu.OVERFLOW && cpu.NEGATIVE && !cpu.CARRY);
		run(3);
		assertEquals(0x7f, cpu.A);
		// 80 - 1 = 7f overflows from negative to positive; carry set means no borrow.
		assertTrue(cpu.OVERFLOW && cpu.CARRY);
		run(3);
		assertEquals(0xff, cpu.A);
		// 00 - 1 borrows to ff with carry clear; -1 is representable, so there is no overflow.
		assertTrue(!cpu.OVERFLOW && !cpu.CARRY);
		// Four steps: SED CLC LDA ADC; decimal 99 + 1 = 100 leaves 00 with a carry out.
		run(4);
		assertEquals(0x00, cpu.A);
		assertTrue(cpu.CARRY && cpu.ZERO);
		
		// At 16 bits, ffff + 1 wraps to 0 with carry; -1 + 1 does not overflow.
		startNative(0x18, 0xa9, 0xff, 0xff, 0x69, 0x01, 0x00); // CLC LDA #$ffff ADC #$0001
		run(3);
		assertEquals(0, cpu.A);
		assertTrue(cpu.CARRY && cpu.ZERO && !cpu.OVERFLOW);
	}
	
	@Test
	public void decimalSubtractBorrowsInBothWidths() {
		start(
			0xf8, 0x38, 0xa9, 0x10, 0xe9, 0x01, // SED SEC LDA #$10 SBC #$01
			0x38, 0xa9, 0x12, 0xe9, 0x45);      // SEC LDA #$12 SBC #$45
		run(4);
		assertEquals(0x09, cpu.A);
		assertTrue(cpu.CARRY);
		run(3);
		// Decimal 12 - 45 borrows: 112 - 45 = 67, with carry clear.
		assertEquals(0x67, cpu.A);
		assertFalse(cpu.CARRY);
		
		startNative(
			0xf8, 0x38, 0xa9, 0x00, 0x10, 0xe9, 0x01, 0x00, // SED SEC LDA #$1000 SBC #$0001
			0x38, 0xa9, 0x00, 0x00, 0xe9, 0x01, 0x00);      // SEC LDA #$0000 SBC #$0001
		run(4);
		assertEquals(0x0999, cpu.A);
		assertTrue(cpu.CARRY);
		run(3);
		assertEquals(0x9999, cpu.A);
		assertFalse(cpu.CARRY);
	}
	
	@Test
	public void branchesAndCallsReturn() {
		startNative(
			0x20, 0x00, 0x90,       // JSR $9000
			0x22, 0x00, 0xa0, 0x01, // JSL $01a000
			0x80, 0xfe);            // BRA back onto itself
		poke(0x009000, 0x60);       // RTS
		poke(0x01a000, 0x6b);       // RTL
		run(1);
		assertEquals(0x9000, cpu.PC);
		// JSR sits at 8004 to 8006 and pushes 8006, the address of its own last byte.
		assertEquals(0x8006, word(cpu.S + 1));
		run(2);
		assertEquals(0x01, cpu.PBR);
		assertEquals(0xa000, cpu.PC);
		// JSL at 8007 to 800a pushes 800a, and the old bank 0 sits above it at S+3.
		assertEquals(0x800a, word(cpu.S + 1));
		assertEquals(0x00, snes.memory.readByte(cpu.S + 3));
		run(1);
		assertEquals(0x00, cpu.PBR);
		// RTL resumes at 800b, the BRA.
		assertEquals(0x800b, cpu.PC);
		run(2);
		// BRA with offset fe (-2) lands back on itself, and both returns have popped the stack
		// back to 1ff.
		assertEquals(0x800b, cpu.PC);
		assertEquals(0x1ff, cpu.S);
	}
	
	@Test
	public void widthChangesApplyFromTheNextInstruction() {
		start(
			0x18, 0xfb,             // CLC XCE: native, still 8 bit
			0xc2, 0x30,             // REP #$30
			0xa9, 0x34, 0x12,       // LDA #$1234
			0xa2, 0x78, 0x56,       // LDX #$5678
			0xe2, 0x30,             // SEP #$30
			0xa9, 0x9a,             // LDA #$9a
			0x38, 0xfb);            // SEC XCE: emulation
		run(5);
		assertEquals(0x1234, cpu.A);
		assertEquals(0x5678, cpu.X);
		run(2);
		// After SEP, LDA #$9a replaces only the low byte, so the high 12 survives, while narrowing
		// the index width clears X's high byte.
		assertEquals(0x129a, cpu.A);
		assertEquals(0x78, cpu.X);
		// 800e shows LDA #$9a took two bytes, so the 8-bit width applied from the instruction
		// after SEP.
		assertEquals(0x800e, cpu.PC);
		run(2);
		assertTrue(cpu.EMULATION && cpu.MEMORYFLAG && cpu.INDEXFLAG);
		// Returning to emulation forces 8-bit widths and keeps the stack in page 1.
		assertEquals(0x01, cpu.S >> 8);
	}
	
	@Test
	public void blockMoveDownwardCopiesCountPlusOneBytes() {
		startNative(
			0xa2, 0x02, 0x20,       // LDX #$2002
			0xa0, 0x02, 0x30,       // LDY #$3002
			0xa9, 0x02, 0x00,       // LDA #2
			0x44, 0x7e, 0x01);      // MVP $7e,$01
		poke(0x012000, 1, 2, 3, 4);
		// Three loads, then one MVP step per byte moved: A = 2 means 3 bytes, 6 steps in total.
		run(6);
		// MVP copies downward from 01:2002 into 7e:3002, so 7e:3000 to 3002 hold 1 2 3 and 3003 is
		// untouched.
		assertEquals(0x030201, word(0x7e3000) | (snes.memory.readByte(0x7e3002) << 16));
		assertEquals(0, snes.memory.readByte(0x7e3003));
		assertEquals(0xffff, cpu.A);
		// X and Y end one below the lowest byte moved, A wraps to ffff, DBR takes the destination
		// bank, and PC moves past MVP to 8010.
		assertEquals(0x1fff, cpu.X);
		assertEquals(0x2fff, cpu.Y);
		assertEquals(0x7e, cpu.DBR);
		assertEquals(0x8010, cpu.PC);
	}
	
	@Test
	public void emulationStackStaysInPage1() {
		start(
			0xa2, 0x00,             // LDX #0
			0x9a,                   // TXS
			0xa9, 0x55,             // LDA #$55
			0x48, 0x48,             // PHA PHA
			0x68);                  // PLA
		run(5);
		// TXS with X = 0 gives S = 0100. The first PHA writes 0100 and S wraps within page 1 to
		// 01ff, so the second PHA writes 01ff and S ends at 01fe.
		assertEquals(0x1fe, cpu.S);
		assertEquals(0x55, snes.memory.readByte(0x0100));
		assertEquals(0x55, snes.memory.readByte(0x01ff));
		run(1);
		// PLA brings S back up to 01ff.
		assertEquals(0x1ff, cpu.S);
	}
	
	@Test
	public void peiPushesTheWordAtTheDirectPageAddress() {
		startNative(
			0xa9, 0x00, 0x03,       // LDA #$0300
			0x5b,                   // TCD
			0xd4, 0x10);            // PEI ($10)
		poke(0x000310, 0x34, 0x12);
		run(3);
		// D = 0300, so PEI ($10) reads the word at 00:0310 and pushes 1234.
		assertEquals(0x1234, word(cpu.S + 1));
	}
	
	/**
	 * The index is the kind code interrupt() takes (0 BRK, 1 COP, 2 NMI, 3 IRQ), and every vectors
	 * array follows this order.
	 */
	static final String[] INTERRUPTS = {"BRK", "COP", "NMI", "IRQ"};
	/** BRK and COP return past their signature byte, NMI and IRQ to where they came. */
	static final int[] RETURNS = {0x8002, 0x8002, 0x8000, 0x8000};
	
	/**
	 * The handler at 00:9000, reached through vector, is one RTI. BRK and COP run from their
	 * opcode at 8000, NMI and IRQ come from the console.
	 */
	void interrupt(int kind, int vector) {
		poke(vector, 0x00, 0x90);
		poke(0x009000, 0x40);
		// Places BRK (00) or COP (02) with signature byte ee at 8000 in the current program bank;
		// for NMI and IRQ it is only placed, never run.
		poke(((cpu.PBR & 0xff) << 16) | 0x8000, kind == 0 ? 0x00 : 0x02, 0xee);
		// NMI and IRQ enter the handler at once, while BRK and COP need one executed instruction.
		if(kind == 2) cpu.NMI();
		else if(kind == 3) cpu.IRQ();
		else run(1);
	}
	
	@Test
	public void nativeInterruptsPushPBRAndUseTheirOwnVectors() {
		int[] vectors = {0xffe6, 0xffe4, 0xffea, 0xffee};
		for(int i = 0; i < INTERRUPTS.length; i++) {
			String kind = INTERRUPTS[i];
			startNative();
			cpu.PBR = 0x12;
			cpu.PC = 0x8000;
			cpu.CARRY = true;
			// Cleared so that entry must set it and RTI must restore it.
			cpu.IRQ = false;
			cpu.DECIMAL = true;
			interrupt(i, vectors[i]);
			assertEquals(kind, 0, cpu.PBR);
			assertEquals(kind, 0x9000, cpu.PC);
			assertTrue(kind, cpu.IRQ && !cpu.DECIMAL);
			// The frame read upward from S+1 holds status 09 (the carry and decimal set above),
			// then the return address, then the old bank 12.
			assertEquals(kind, 0x09, snes.memory.readByte(cpu.S + 1));
			assertEquals(kind, RETURNS[i], word(cpu.S + 2));
			assertEquals(kind, 0x12, snes.memory.readByte(cpu.S + 4));
			run(1);
			assertEquals(kind, 0x12, cpu.PBR);
			assertEquals(kind, RETURNS[i], cpu.PC);
			assertTrue(kind, cpu.CARRY && cpu.DECIMAL && !cpu.IRQ && !cpu.EMULATION);
			// RTI pops all four bytes, returning S to 1ff.
			assertEquals(kind, 0x1ff, cpu.S);
		}
	}
	
	@Test
	public void emulationInterruptsUseTheEmulationVectors() {
		// In emulation BRK and IRQ share fffe.
		int[] vectors = {0xfffe, 0xfff4, 0xfffa, 0xfffe};
		for(int i = 0; i < INTERRUPTS.length; i++) {
			String kind = INTERRUPTS[i];
			start();
			cpu.CARRY = true;
			interrupt(i, vectors[i]);
			assertEquals(kind, 0x9000, cpu.PC);
			// The emulation frame has no bank byte, so three pushes take S from 1ff to 1fc.
			assertEquals(kind, 0x1fc, cpu.S);
			assertEquals(kind, RETURNS[i], word(cpu.S + 2));
			run(1);
			assertEquals(kind, RETURNS[i], cpu.PC);
			assertTrue(kind, cpu.CARRY && cpu.EMULATION);
			assertEquals(kind, 0x1ff, cpu.S);
		}
	}
	
	@Test
	public void interruptDuringWaiContinuesAfterTheWai() {
		start(0xcb, 0xea);          // WAI NOP
		poke(0xfffa, 0x00, 0x90);
		poke(0x009000, 0x40);       // RTI
		run(2);
		// The second step leaves PC on the WAI, so the NOP never runs while waiting.
		assertTrue(cpu.waitForInterrupt);
		assertEquals(0x8000, cpu.PC);
		cpu.NMI();
		run(1);
		assertEquals(0x8001, cpu.PC);
		assertFalse(cpu.waitForInterrupt);
	}
	
	@Test
	public void savedStateLoadsBack() {
		startNative(0xa9, 0x34, 0x12, 0xa2, 0x78, 0x56, 0x38); // LDA #$1234 LDX #$5678 SEC
		run(3);
		String state = cpu.dumpProcessorState();
		start(0xa9, 0x01);
		run(1);
		cpu.loadProcessorState(state);
		assertEquals(state, cpu.dumpProcessorState());
		assertEquals(0x1234, cpu.A);
		assertEquals(0x5678, cpu.X);
		// instructionCount 6 is the 3 setup steps plus 3, and PC 800b is 8004 plus 7 program
		// bytes; all were overwritten by the second program and brought back.
		assertEquals(0x800b, cpu.PC);
		assertEquals(6, cpu.instructionCount);
		assertTrue(cpu.CARRY && !cpu.EMULATION && !cpu.MEMORYFLAG && !cpu.INDEXFLAG);
	}
}
