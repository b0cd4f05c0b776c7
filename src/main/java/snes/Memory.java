/*
 * Holds the whole 24-bit address space in one byte array that the console and every processor
 * share. loadROM copies a cartridge image into it in LoROM order, and every read and write cuts
 * its address to 24 bits.
 */
package snes;

/**
 * The 24-bit address space as one flat 16 MB array. Nothing is mapped or mirrored: every address
 * reads back what was last written there, ROM included.
 */
public class Memory {

	private static final int MASK = 0xffffff;
	
	private byte[] data = new byte[MASK + 1];
	
	/**
	 * The byte is returned signed, since branch decoding adds fetch() to PC unmasked.
	 */
	public byte readByte(int address) {
		// The processors read addr + 1 without wrapping, so the address is cut to 24 bits here.
		return data[address & MASK];
	}
	
	public void writeByte(int address, byte value) {
		data[address & MASK] = value;
	}
	
	/**
	 * LoROM layout: each 32 KB of the image fills the upper half (0x8000 to 0xffff) of the next
	 * bank, so the reset vector at image offset 0x7ffc lands at 0x00fffc.
	 */
	public void loadROM(byte[] rom) {
		for(int i = 0; i < rom.length; i++) {
			// For example, image offset 0x8000 gives bank 1 at address 0x018000.
			writeByte(((i / 0x8000) << 16) | (0x8000 + i % 0x8000), rom[i]);
		}
	}
}
