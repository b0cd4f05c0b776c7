/*
 * Runs a cartridge image from disk end to end, through the console's processor, the older core and
 * main's printed state, usage and trace output. It also checks the clock with and without cycle
 * accuracy, and Memory's LoROM loading and 24-bit wrap directly.
 */
package snes;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class SNESTest {

	static final String ROM = "stubs/test.sfc";
	static final String LINE = "Stand-in test cartridge for this SNES emulator";
	
	static SNES load() throws Exception {
		SNES snes = new SNES();
		snes.memory.loadROM(Files.readAllBytes(Paths.get(ROM)));
		return snes;
	}
	
	static String text(SNES snes, int address, int length) {
		byte[] b = new byte[length];
		for(int i = 0; i < length; i++) b[i] = snes.memory.readByte(address + i);
		return new String(b);
	}
	
	static String runMain(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// main prints to System.out, so output is captured by swapping the stream, and finally
		// restores it even if main throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			SNES.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}
	
	@Test
	public void runsTheTestCartridge() throws Exception {
		SNES snes = load();
		snes.cpu.reset();
		for(int i = 0; i < 200; i++) snes.cpu.doAnInstruction();
		assertEquals(0x37, snes.memory.readByte(0x000010));
		assertEquals(0, snes.memory.readByte(0x000011));
		assertEquals(0x83, snes.memory.readByte(0x000012) & 0xff);
		assertEquals(LINE, text(snes, 0x7e0000, LINE.length()));
		assertTrue(snes.cpu.waitForInterrupt);
	}
	
	@Test
	public void mainPrintsStateOrUsage() throws Exception {
		String out = runMain(ROM, "200");
		assertTrue(out, out.startsWith("processor\n"));
		assertTrue(out, out.contains("cycles "));
		// Without the trace argument, no Inst: lines appear.
		assertFalse(out, out.contains("Inst:"));
		assertTrue(runMain().startsWith("usage:"));
	}
	
	@Test
	public void traceWritesOneLinePerInstruction() throws Exception {
		String[] lines = runMain(ROM, "5", "trace").split("\n");
		for(int i = 0; i < 5; i++) assertTrue(lines[i], lines[i].contains("Inst: "));
		assertTrue(lines[0].contains("Inst: CLC"));
		// The five trace lines come before the state dump, whose first line is processor.
		assertEquals("processor", lines[5]);
	}
	
	@Test
	public void clockAdvancesOnlyWhenCycleAccurate() throws Exception {
		SNES snes = load();
		snes.cpu.reset();
		for(int i = 0; i < 20; i++) snes.cpu.doAnInstruction();
		assertTrue(snes.cycles > 0);
		snes = load();
		snes.cycleAccurate = false;
		snes.cpu.reset();
		for(int i = 0; i < 20; i++) snes.cpu.doAnInstruction();
		// With cycleAccurate off, the clock must stay at 0.
		assertEquals(0, snes.cycles);
	}
	
	@Test
	public void olderCoreRunsTheSameCartridge() throws Exception {
		SNES snes = load();
		// A second core on the same console; the console's own processor is left idle.
		Processor6502 cpu = new Processor6502(snes);
		cpu.reset();
		for(int i = 0; i < 200; i++) cpu.doAnInstruction();
		assertEquals(0x37, snes.memory.readByte(0x000010));
		assertEquals(0x83, snes.memory.readByte(0x000012) & 0xff);
		assertEquals(LINE, text(snes, 0x7e0000, LINE.length()));
	}
	
	@Test
	public void memoryIsLoROMAndWrapsAt24Bits() throws Exception {
		Memory memory = new Memory();
		byte[] rom = new byte[0x10000];
		// Offset 7ffc, near the end of the first 32 KB block, loads at 00:fffc; offset 8000 starts
		// bank 1 at 01:8000.
		rom[0x7ffc] = 1;
		rom[0x8000] = 2;
		memory.loadROM(rom);
		assertEquals(1, memory.readByte(0x00fffc));
		assertEquals(2, memory.readByte(0x018000));
		// 0x1000005 has bit 24 set, which the mask removes; the byte reads back signed, so 0x80 is
		// -128.
		memory.writeByte(0x1000005, (byte)0x80);
		assertEquals(-128, memory.readByte(0x000005));
	}
}
