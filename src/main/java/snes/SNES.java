/*
 * Builds the console's memory, trace stream, 65816 processor and shared clock, and runs a ROM from
 * the command line. main loads the image, resets the processor and can route the trace to standard
 * output. It then steps a fixed count of instructions and prints the final state.
 */
package snes;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The console: memory, the front end's trace stream, the processor and the clock they share.
 */
public class SNES {

	Memory memory = new Memory();
	SNESGUI snesgui = new SNESGUI();
	/**
	 * Field initialisers run in order, so memory and snesgui already exist when the processor is
	 * handed this console.
	 */
	Processor65816 cpu = new Processor65816(this);
	
	/**
	 * When set, each instruction's delay is handed to docycles().
	 */
	boolean cycleAccurate = true;
	
	long cycles = 0;
	
	public void docycles(int cycles) {
		this.cycles += cycles;
	}
	
	/**
	 * Arguments: ROM [INSTRUCTIONS] [trace]. Runs the ROM for that many instructions, then prints
	 * the processor state and the cycle total.
	 */
	public static void main(String[] args) throws IOException {
		if(args.length == 0) {
			System.out.println("usage: SNES ROM [INSTRUCTIONS] [trace]");
			return;
		}
		SNES snes = new SNES();
		snes.memory.loadROM(Files.readAllBytes(Paths.get(args[0])));
		// Reset comes after loading so the reset vector at 00:fffc is already in memory.
		snes.cpu.reset();
		if(args.length > 2 && args[2].equals("trace")) {
			snes.snesgui.cputrace = System.out;
			snes.cpu.doprint = true;
		}
		// Defaults to 1000 instructions; a non-numeric count throws NumberFormatException.
		int instructions = args.length > 1 ? Integer.parseInt(args[1]) : 1000;
		for(int i = 0; i < instructions; i++) {
			snes.cpu.doAnInstruction();
		}
		System.out.print(snes.cpu.dumpProcessorState());
		System.out.println("cycles " + snes.cycles);
	}
}
