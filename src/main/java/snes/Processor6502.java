package snes;

/**
 * Emulates the WDC65c816 modern version, located in the SNES.
 */
public class Processor6502 {
    
    /**
     * Registers
     */
    int A; // Accumulator
    int X;   // X Index Register
    int Y; // Y Index Register
    int S;  // Stack Pointer
    int D;  // Direct Page
    int P;  // Processor Status word
    int PC; // Program Counter (PC)
    int PBR; // Program Bank
    int DBR; // Data Bank
    
    /**
     * Processor state bits
     */    
    boolean CARRY;
    boolean ZERO;
    boolean IRQ;
    boolean DECIMAL;
    boolean INDEXFLAG;
    boolean MEMORYFLAG;
    boolean OVERFLOW;
    boolean NEGATIVE;
    boolean EMULATION;
    
    /**
     * Interrupts
     */
    boolean waitForInterrupt = false; 
    boolean NMItrigger = false;
    int NMItriggerPosition = 0;
    
    long instructionCount = 0;
    /**
     * This counts extra cycles beyond the base count passed to docycles.
     */
    long cycleCount = 0;
    
    int instructionsUntilEvent = 0;

    /**
     * When set, printState runs after every instruction.
     */
    boolean doprint = false;
       
   /**
    * constructor - must pass in the snes to have access to memory
    * @param system
    */
    public Processor6502(snes.SNES system) {
        snes = system;
    }
    
    /**
     * Reset the processor
     */
    public void reset() {
        PBR = 0x00;
        // Execution starts at the little-endian word read from 0xFFFC (low byte) and 0xFFFD (high
        // byte), in bank zero.
        PC = (snes.memory.readByte(0xfffc) & 0xFF) | (snes.memory.readByte(0xfffd) & 0xFF) << 8;
        System.out.printf("initial pc %x\n",PC);
        D = 0;
        DBR = 0;
        // The stack starts at the top of page 1, where emulation mode keeps it.
        S = 0x1ff;
        P = 0x00;
        A = 0;
        X = 0;
        Y = 0;
        // Reset enters emulation mode with 8-bit accumulator and index registers and IRQs masked.
        MEMORYFLAG = true;
        EMULATION = true;
        INDEXFLAG = true;
        IRQ = true;
        waitForInterrupt = false;
        NMItrigger = false;
        NMItriggerPosition = 0;
        instructionCount = 0;
        instructionsUntilEvent = 0;
        cycleCount = 0;
        // P is rebuilt from the flags set above, which replaces the P = 0 written earlier.
        updateP();
    }
    
    /**
     * This is one full step: decode, execute, then advance the rest of the system by the base
     * cycle count.
     */
    public void doAnInstruction() {
        // decode fills opcode, addr, value, value2 and the width flags that execute reads, so the
        // two must run in this order. docycles receives only the base count from cycledelay; extra
        // cycles found during decode and branches go to cycleCount.
        decode();
        execute();
        snes.docycles(cycledelay());
        instructionCount++;
        if (doprint)
            printState();
    }
    
    /**
     * The 24-bit fetch address is the program bank above the 16-bit PC.
     */
    public int fetch() {
        int value = snes.memory.readByte((PBR & 0xFF) << 16 | (PC & 0xFFFF));
        // PC wraps within the bank and PBR never advances on its own, so code running past 0xFFFF
        // continues at 0x0000 of the same bank.
        PC = (PC + 1) & 0xFFFF;
        return value;
    }

    /**
     * Fetches and decodes the next instruction - reads extra bytes for immediate addressing
     * based on status of flags.
     */
    public void decode() {
        // X16 and mode16 are worked out again for every instruction. A REP, SEP, PLP or XCE
        // therefore changes operand sizes only from the next decode on; execute for the same
        // instruction still sees the old widths.
        opcode = fetch() & 0xFF;
        X16 = false;
        mode16 = false;
        // In emulation mode both widths stay 8-bit, whatever INDEXFLAG and MEMORYFLAG hold.
        if (!EMULATION && INDEXFLAG == false) X16 = true;
        if (!EMULATION && MEMORYFLAG == false) mode16 = true;

        switch(opcode) {
        // No operand                  
            case 0x00:          // BRK *  // also used for software interrupts
            case 0x02:          // COP
            case 0x08:          // PHP *
            case 0x0A:          // ASL A *
            case 0x0B:          // PHD
            case 0x18:          // CLC *
            case 0x1A:          // INA
            case 0x1B:          // TCS
            case 0x28:          // PLP *
            case 0x2A:          // ROL A *
            case 0x2B:          // PLD
            case 0x38:          // SEC *
            case 0x3A:          // DEA
            case 0x3B:          // TSC
            case 0x40:          // RTI
            case 0x42:          // WDM
            case 0x48:          // PHA *
            case 0x4A:          // LSR A *
            case 0x4B:          // PHK
            case 0x58:          // CLI *
            case 0x5A:          // PHY
            case 0x5B:          // TCD
            case 0x60:          // RTS
            case 0x68:          // PLA *
            case 0x6A:          // ROR A *
            case 0x6B:          // RTL
            case 0x78:          // SEI *
            case 0x7A:          // PLY
            case 0x7B:          // TDC
            case 0x88:          // DEY *
            case 0x8A:          // TXA *
            case 0x8B:          // PHB
            case 0x98:          // TYA *
            case 0x9A:          // TXS
            case 0x9B:          // TXY
            case 0xA8:          // TAY *
            case 0xAA:          // TAX *
            case 0xAB:          // PLB
            case 0xB8:          // CLV *
            case 0xBA:          // TSX
            case 0xBB:          // TYX
            case 0xC8:          // INY *
            case 0xCA:          // DEX *
            case 0xCB:          // WAI
            case 0xD8:          // CLD *
            case 0xDA:          // PHX 
            case 0xDB:          // STP
            case 0xE8:          // INX *
            case 0xEA:          // NOP *
            case 0xEB:          // XBA
            case 0xF8:          // SED *
            case 0xFA:          // PLX 
            case 0xFB:          // XCE *
                break;
        // Immediate 8 or 16 bit operand
            case 0x09:          // ORA IMM * 8 or 16
            case 0x29:          // AND IMM * 8 or 16
            case 0x49:          // EOR IMM * 8 or 16
            case 0x69:          // ADC IMM * 8 or 16
            case 0x89:          // BIT IMM 8 or 16
            case 0xA9:          // LDA IMM * 8 or 16
            case 0xC9:          // CMP IMM * 8 or 16
            case 0xE9:          // SBC IMM * 8 or 16
                // The operand width follows the accumulator size: one byte in 8-bit mode, or two
                // little-endian bytes when mode16 is set.
                value = fetch() & 0xFF;
                if (mode16)
                    value = (value & 0xFF) | (fetch() & 0xFF) << 8;
                break;
        // Immediate 8 or 16 bit operand based on X flag
            case 0xA0:          // LDY IMM * 8 or 16
            case 0xA2:          // LDX IMM * 8 or 16
            case 0xC0:          // CPY IMM * 8 or 16
            case 0xE0:          // CPX IMM * 8 or 16
                // Immediate LDY, LDX, CPY and CPX follow the index size instead.
                value = fetch() & 0xFF;
                if (X16)
                    value = (value & 0xFF) | (fetch() & 0xFF) << 8;
                break;
        // Two 8 bit bytes
            case 0x44:          // MVP
            case 0x54:          // MVN
                value = fetch() & 0xFF; // dest bank
                value2 = fetch() & 0xFF; // src bank
                break;
        // One 8 bit (byte treated as signed)
            case 0x10:          // BPL
            case 0x30:          // BMI
            case 0x50:          // BVC
            case 0x70:          // BVS
            case 0x80:          // BRA
            case 0x90:          // BCC
            case 0xB0:          // BCS
            case 0xD0:          // BNE
            case 0xF0:          // BEQ
                // Unlike every other fetch, this byte is not masked with 0xFF, so its sign reaches
                // the sum. PC already points past the operand; for example, PC 0x8012 with offset
                // -4 gives a target of 0x800E, wrapped within the current bank.
                addr = fetch();
                addr = (PC + addr) & 0xFFFF; 
                break;
        // One 16 bit relative offset
            case 0x62:          // PER
            case 0x82:          // BRL
                // The 16-bit offset is added to the PC after the operand and the sum is cut to 16
                // bits, so offsets of 0x8000 and above act as backward jumps. For example, PC
                // 0x8003 plus 0xFFFD gives 0x8000.
                addr = fetch() & 0xFF;
                addr = (fetch() & 0xFF) << 8 | addr;
                addr = (PC + addr) & 0xFFFF; 
                break;
        // One 8 bit math operand (through 00ff page)
            case 0x04:          // TSB *
            case 0x05:          // ORA DP * 8 or 16
            case 0x06:          // ASL DP * 8 or 16
            case 0x14:          // TRB
            case 0x24:          // BIT
            case 0x25:          // AND * 8 or 16
            case 0x26:          // ROL * 8 or 16
            case 0x45:          // EOR * 8 or 16
            case 0x46:          // LSR * 8 or 16
            case 0x65:          // ADC 
            case 0x66:          // ROR 
            case 0xA5:          // LDA * 8 or 16
            case 0xC5:          // CMP * 8 or 16
            case 0xC6:          // DEC * 8 or 16
            case 0xE5:          // SBC * 8 or 16
            case 0xE6:          // INC * 8 or 16
                // In direct page mode the offset is added to D and wrapped to 16 bits, so the
                // address is always in bank zero. For example, D = 0x1F00 with offset 0x20 gives
                // 0x1F20.
                addr = fetch() & 0xFF;
                addr = (D + addr) & 0xFFFF; // direct page addressing
                if ((D & 0xFF) != 0)  // Direct Page low not at 00, add one clock
                    cycleCount++;
                // Read-modify-write forms such as ASL, INC and TSB keep addr, so execute can write
                // the result back to the same place.
                value = snes.memory.readByte(addr) & 0xFF;
                if (mode16)
                    value = value | ((snes.memory.readByte(addr+1) & 0xFF) << 8);
                break;
        // One 8 bit store address (through 00ff page)
            case 0x64:          // STZ
            case 0x84:          // STY *
            case 0x85:          // STA * 8 or 16
            case 0x86:          // STX *
                // Store forms only compute addr. Execute does the write, and nothing is read
                // first.
                addr = fetch() & 0xFF;
                addr = (D + addr) & 0xFFFF; // direct page addressing
                if ((D & 0xFF) != 0)  // Direct Page low not at 00, add one clock
                    cycleCount++;
                break;
        // One 8 bit index operand (through 00ff page), size from X flag
            case 0xA4:          // LDY * 8 or 16
            case 0xA6:          // LDX * 8 or 16
            case 0xC4:          // CPY * 8 or 16
            case 0xE4:          // CPX * 8 or 16
                addr = fetch() & 0xFF;
                addr = (D + addr) & 0xFFFF; // direct page addressing
                if ((D & 0xFF) != 0)  // Direct Page low not at 00, add one clock
                    cycleCount++;
                value = snes.memory.readByte(addr) & 0xFF;
                if (X16)
                    value = value | ((snes.memory.readByte(addr+1) & 0xFF) << 8);
                break;
        // One 8 bit math operand (through 00ff page), indirect long addressing
            case 0x07:          // ORA [DP] 8 or 16
            case 0x27:          // AND [DP] 8 or 16
            case 0x47:          // EOR [DP] 8 or 16
            case 0x67:          // ADC [DP] 8 or 16
            case 0xA7:          // LDA [DP] 8 or 16
            case 0xC7:          // CMP [DP] 8 or 16
            case 0xE7:          // SBC [DP] 8 or 16
                // In indirect long mode three pointer bytes (low, high, then bank) are read from
                // the direct page in bank zero and form a full 24-bit address. For example, D = 0
                // with offset 0x10 holding 0x00 0x80 0x7E gives 0x7E8000.
                int low = fetch() & 0xFF;
                addr = (D + low)  & 0xFFFF;
                low = snes.memory.readByte(addr) & 0xFF;
                int high = snes.memory.readByte((addr+1) & 0xFFFF) & 0xFF;
                int page = snes.memory.readByte((addr+2) & 0xFFFF) & 0xFF;
                addr = (page << 16) | high << 8 | low;
                value = snes.memory.readByte(addr) & 0xFF;
                if (mode16)
                    value = value | ((snes.memory.readByte(addr+1) & 0xFF) << 8);
                break;
        // Store address through 00ff page, indirect long addressing
            case 0x87:          // STA [DP]
                // low, high and page are the locals declared in the [DP] case above. A local
                // declared in one case stays in scope for the rest of the switch, so later cases
                // assign and reuse them.
                low = fetch() & 0xFF;
                addr = (D + low)  & 0xFFFF;
                low = snes.memory.readByte(addr) & 0xFF;
                high = snes.memory.readByte((addr+1) & 0xFFFF) & 0xFF;
                page = snes.memory.readByte((addr+2) & 0xFFFF) & 0xFF;
                addr = (page << 16) | high << 8 | low;
                break;
        // One 8 bit math operand, stack addressing
            case 0x03:          // ORA SR  * 8 or 16
            case 0x23:          // AND SR  * 8 or 16
            case 0x43:          // EOR SR  * 8 or 16
            case 0x63:          // ADC SR  * 8 or 16
            case 0xA3:          // LDA SR  * 8 or 16
            case 0xC3:          // CMP SR  * 8 or 16
            case 0xE3:          // SBC SR  * 8 or 16
                low = fetch() & 0xFF;
                // In stack relative mode the offset is added to S, wrapped to 16 bits, in bank
                // zero. Offset 1 reaches the most recently pushed byte because S points at the
                // next free slot.
                addr = (S + low) & 0xFFFF;
                value = snes.memory.readByte(addr) & 0xFF;
                if (mode16)
                    value = value | ((snes.memory.readByte(addr+1) & 0xFF) << 8);
                break;
        // Store address, stack addressing
            case 0x83:          // STA SR
                low = fetch() & 0xFF;
                addr = (S + low) & 0xFFFF;
                break;
        // One 16 bit math operand
            case 0x0C:          // TSB *
            case 0x0D:          // ORA * 8 or 16
            case 0x0E:          // ASL *
            case 0x1C:          // TRB
            case 0x20:          // JSR 
            case 0x2C:          // BIT *
            case 0x2D:          // AND * 8 or 16
            case 0x2E:          // ROL *
            case 0x4D:          // EOR * 8 or 16
            case 0x4E:          // LSR *
            case 0x6E:          // ROR 
            case 0x6D:          // ADC 8 or 16
            case 0xAD:          // LDA * 8 or 16
            case 0xCD:          // CMP * 8 or 16
            case 0xCE:          // DEC * 8 or 16
            case 0xED:          // SBC * 8 or 16
            case 0xEE:          // INC * 8 or 16
                low = fetch() & 0xFF;
                high = fetch() & 0xFF;
                // Absolute operands take their bank from DBR, not PBR.
                addr = ((DBR & 0xFF) << 16) | high << 8 | low; // bank address addressing
                // operandName is text for debugging output only.
                operandName = Integer.toHexString(addr);
                value = snes.memory.readByte(addr) & 0xFF;
                if (mode16)
                    value = value | ((snes.memory.readByte(addr+1) & 0xFF) << 8);
                break;
        // One 16 bit store address
            case 0x8C:          // STY *
            case 0x8D:          // STA * 8 or 16
            case 0x8E:          // STX *
            case 0x9C:          // STZ
                low = fetch() & 0xFF;
                high = fetch() & 0xFF;
                addr = ((DBR & 0xFF) << 16) | high << 8 | low; // bank address addressing
                operandName = Integer.toHexString(addr);
                break;
        // One 16 bit index operand, size from X flag
            case 0xAC:          // LDY * 8 or 16
            case 0xAE:          // LDX * 8 or 16
            case 0xCC:          // CPY * 8 or 16
            case 0xEC:          // CPX * 8 or 16
                low = fetch() & 0xFF;
                high = fetch() & 0xFF;
                addr = ((DBR & 0xFF) << 16) | high << 8 | low; // bank address addressing
                operandName = Integer.toHexString(addr);
                value = snes.memory.readByte(addr) & 0xFF;
                if (X16)
                    value = value | ((snes.memory.readByte(addr+1) & 0xFF) << 8);
                break;
        // One 16 bit math operand (jump, etc - takes bank from PC bank)
            case 0x4C:          // JMP
                low = fetch() & 0xFF;
                high = fetch() & 0xFF;
                // JMP absolute stays in the program bank, so execute keeps PBR unchanged when it
                // splits addr.
                addr = ((PBR & 0xFF) << 16) | high << 8 | low; 
                operandName = Integer.toHexString(addr);
                break;
        // One long address
            case 0x0F:          // ORA *  8 or 16
            case 0x22:          // JSL 
            case 0x2F:          // AND * 8 or 16
            case 0x4F:          // EOR * 8 or 16
            case 0x5C:          // JMP
            case 0x6F:          // ADC 8 or 16
            case 0xAF:          // LDA * 8 or 16
            case 0xCF:          // CMP * 8 or 16
            case 0xEF:          // SBC * 8 or 16
                low = fetch() & 0xFF;
                high = fetch() & 0xFF;
                page = fetch() & 0xFF;
                // Long addressing carries its own bank byte, so DBR is not used.
                addr = page << 16 | high << 8 | low; 
                operandName = Integer.toHexString(addr);
                value = snes.memory.readByte(addr) & 0xFF;
                if (mode16)
                    value = value | ((snes.memory.readByte(addr+1) & 0xFF) << 8);
                break;
        // One long store address
            case 0x8F:          // STA * 8 or 16
                low = fetch() & 0xFF;
                high = fetch() & 0xFF;
                page = fetch() & 0xFF;
                addr = page << 16 | high << 8 | low; 
                operandName = Integer.toHexString(addr);
                break;
        // One 8 bit operand, direct page indexed indirect with x
            case 0x01:          // ORA  8 or 16
            case 0x21:          // AND  8 or 16
            case 0x41:          // EOR  8 or 16
            case 0x61:          // ADC 8 or 16
            case 0xA1:          // LDA  8 or 16
            case 0xC1:          // CMP  8 or 16
            case 0xE1:          // SBC  8 or 16
                low = fetch() & 0xFF;
                // In (dp,x) mode the index is added where the pointer is stored, not to the final
                // address, and with 8-bit index registers only X's low byte counts. The pointer
                // lives in bank zero, and the data bank is added afterwards.
                if (X16)
                    addr = (low + (D + X)) & 0xFFFF;
                else
                    addr = (low + (D + (X & 0xFF))) & 0xFFFF;
                low = snes.memory.readByte(addr) & 0xFF;
                high = snes.memory.readByte((addr+1) & 0xFFFF) & 0xFF;
                addr = ((DBR & 0xFF) << 16) | high << 8 | low; 
                value = snes.memory.readByte(addr) & 0xFF;
                if (mode16)
                    value = value | ((snes.memory.readByte(addr+1) & 0xFF) << 8);
                break;
        // Store address, direct page indexed indirect with x
            case 0x81:          // STA  8 or 16
                low = fetch() & 0xFF;
                if (X16)
                    addr = (low + (D + X)) & 0xFFFF;
                else
                    addr = (low + (D + (X & 0xFF))) & 0xFFFF;
                low = snes.memory.readByte(addr) & 0xFF;
                high = snes.memory.readByte((addr+1) & 0xFFFF) & 0xFF;
                addr = ((DBR & 0xFF) << 16) | high << 8 | low; 
                break;
        // One 16 bit address, indexed X
            case 0x1D:          // ORA, X 8 or 16
            case 0x1E:          // ASL
            case 0x3C:          // BIT, X
            case 0x3D:          // AND, X 8 or 16
            case 0x3E:          // ROL
            case 0x5D:          // EOR, X * 8 or 16
            case 0x5E:          // LSR
            case 0x7D:          // ADC 8 or 16
            case 0x7E:          // ROR
            case 0xBD:          // LDA, X 8 or 16
            case 0xDD:          // CMP, X 8 or 16
            case 0xDE:          // DEC * 8 or 16
            case 0xFD:          // SBC, X 8 or 16
            case 0xFE:          // INC, X 8 or 16
                low = fetch() & 0xFF;
                high = fetch() & 0xFF;
                // With 16-bit index registers the whole of X is added, otherwise only its low
                // byte. The bank from DBR is ORed on afterwards.
                if (X16)
                    addr = ((high << 8 | low) + (X & 0xFFFF)) | (DBR & 0xFF) << 16;                
                else
                    addr = ((high << 8 | low) + (X & 0xFF)) | (DBR & 0xFF) << 16;
                operandName = "(" + Integer.toHexString(high << 8 | low) + ",x)";
                value = snes.memory.readByte(addr) & 0xFF;
                if (mode16)
                    value = value | ((snes.memory.readByte(addr+1) & 0xFF) << 8);
                break;
         // One 16 bit store address, indexed X
            case 0x9D:          // STA, X 8 or 16
            case 0x9E:          // STZ, X
                low = fetch() & 0xFF;
                high = fetch() & 0xFF;
                operandName = "(" + Integer.toHexString(high << 8 | low) + ",x)";
                if (X16)
                    addr = ((high << 8 | low) + (X & 0xFFFF)) | ((DBR & 0xFF) << 16);
                else
                    addr = ((high << 8 | low) + (X & 0xFF)) | ((DBR & 0xFF) << 16);
                break;
         // One 16 bit address, indexed X, size from X flag
            case 0xBC:          // LDY, X 8 or 16
                low = fetch() & 0xFF;
                high = fetch() & 0xFF;
                if (X16)
                    addr = ((high << 8 | low) + (X & 0xFFFF)) | (DBR & 0xFF) << 16;                
                else
                    addr = ((high << 8 | low) + (X & 0xFF)) | (DBR & 0xFF) << 16;
                operandName = "(" + Integer.toHexString(high << 8 | low) + ",x)";
                value = snes.memory.readByte(addr) & 0xFF;
                if (X16)
                    value = value | ((snes.memory.readByte(addr+1) & 0xFF) << 8);
                break;
         // One 16 bit address, indexed Y
            case 0x19:          // ORA, Y 8 or 16
            case 0x39:          // AND, Y 8 or 16
            case 0x59:          // EOR 8 or 16
            case 0x79:          // ADC 
            case 0xB9:          // LDA, Y 8 or 16
            case 0xD9:          // CMP, Y 8 or 16
            case 0xF9:          // SBC 8 or 16
                low = fetch() & 0xFF;
                high = fetch() & 0xFF;
                operandName = "(" + Integer.toHexString(high << 8 | low) + ",y)";
                if (X16)
                    addr = ((high << 8 | low) + (Y & 0xFFFF)) | ((DBR & 0xFF) << 16);
                else
                    addr = ((high << 8 | low) + (Y & 0xFF)) | ((DBR & 0xFF) << 16);
                value = snes.memory.readByte(addr) & 0xFF;
                if (mode16)
                    value = value | ((snes.memory.readByte(addr+1) & 0xFF) << 8);
                break;
         // One 16 bit store address, indexed Y
            case 0x99:          // STA, Y 
                low = fetch() & 0xFF;
                high = fetch() & 0xFF;
                operandName = "(" + Integer.toHexString(high << 8 | low) + ",y)";
                if (X16)
                    addr = ((high << 8 | low) + (Y & 0xFFFF)) | ((DBR & 0xFF) << 16);
                else
                    addr = ((high << 8 | low) + (Y & 0xFF)) | ((DBR & 0xFF) << 16);
                break;
         // One 16 bit address, indexed Y, size from X flag
            case 0xBE:          // LDX, Y 8 or 16
                low = fetch() & 0xFF;
                high = fetch() & 0xFF;
                operandName = "(" + Integer.toHexString(high << 8 | low) + ",y)";
                if (X16)
                    addr = ((high << 8 | low) + (Y & 0xFFFF)) | ((DBR & 0xFF) << 16);
                else
                    addr = ((high << 8 | low) + (Y & 0xFF)) | ((DBR & 0xFF) << 16);
                value = snes.memory.readByte(addr) & 0xFF;
                if (X16)
                    value = value | ((snes.memory.readByte(addr+1) & 0xFF) << 8);
                break;
        // One long address, indexed X
            case 0x1F:          // ORA, X 8 or 16
            case 0x3F:          // AND, X 8 or 16
            case 0x5F:          // EOR, X * 8 or 16
            case 0x7F:          // ADC 8 or 16
            case 0xBF:          // LDA, X 8 or 16
            case 0xDF:          // CMP, X 8 or 16
            case 0xFF:          // SBC, X 8 or 16
                low = fetch() & 0xFF;
                high = fetch() & 0xFF;
                page = fetch() & 0xFF;
                addr = (page << 16) | (high << 8) | low;
                // In long indexed mode the sum wraps across all 24 bits, so it can carry into the
                // next bank.
                if (X16)
                    addr = addr + X & 0xFFFFFF;
                else
                    addr = (addr + (X & 0xFF)) & 0xFFFFFF;
                value = snes.memory.readByte(addr) & 0xFF;
                if (mode16)
                    value = value | ((snes.memory.readByte(addr+1) & 0xFF) << 8);
                break;
        // One long store address, indexed X
            case 0x9F:          // STA 8 or 16
                low = fetch() & 0xFF;
                high = fetch() & 0xFF;
                page = fetch() & 0xFF;
                addr = (page << 16) | (high << 8) | low;
                if (X16)
                    addr = addr + X & 0xFFFFFF;
                else
                    addr = (addr + (X & 0xFF)) & 0xFFFFFF;
                break;
        // One 8 bit operand, direct page indirect, indexed with Y
            case 0x11:          // ORA, Y (8 or 16)
            case 0x31:          // AND, Y 8 or 16
            case 0x51:          // EOR 8 or 16
            case 0x71:          // ADC 8 or 16
            case 0xB1:          // LDA, Y (8 or 16)
            case 0xD1:          // CMP, Y (8 or 16)
            case 0xF1:          // SBC, Y 8 or 16
                // In (dp),y mode the pointer is read first and Y is added to the resulting 24-bit
                // address, so the sum may cross into the next bank.
                low = fetch() & 0xFF; // this leads to the final address in Y
                addr = (low + D) & 0xFFFF;
                low = snes.memory.readByte(addr) & 0xFF;
                high = snes.memory.readByte((addr+1) & 0xFFFF) & 0xFF;
                addr = ((DBR & 0xFF) << 16) | high << 8 | low; 
                if (X16)
                    addr = (addr + Y) & 0xFFFFFF;
                else
                    addr = (addr + (Y & 0xFF)) & 0xFFFFFF;
                value = snes.memory.readByte(addr) & 0xFF;
                if (mode16)
                    value = value | ((snes.memory.readByte(addr+1) & 0xFF) << 8);
                break;
        // Store address, direct page indirect, indexed with Y
            case 0x91:          // STA, Y (8 or 16)
                low = fetch() & 0xFF;
                addr = (low + D) & 0xFFFF;
                low = snes.memory.readByte(addr) & 0xFF;
                high = snes.memory.readByte((addr+1) & 0xFFFF) & 0xFF;
                addr = ((DBR & 0xFF) << 16) | high << 8 | low; 
                if (X16)
                    addr = (addr + Y) & 0xFFFFFF;
                else
                    addr = (addr + (Y & 0xFF)) & 0xFFFFFF;
                break;
         // One 8 bit operand, stack relative indirect, indexed with Y
            case 0x13:          // ORA, S * (8 or 16)
            case 0x33:          // AND, S * 8 or 16
            case 0x53:          // EOR, S 8 or 16
            case 0x73:          // ADC, S 8 or 16
            case 0xB3:          // LDA, S * (8 or 16)
            case 0xD3:          // CMP, S * (8 or 16)
            case 0xF3:          // SBC, S 8 or 16
                low = fetch() & 0xFF;
                // In (sr,s),y mode the pointer is taken from S plus the offset, its bank comes
                // from DBR, and then Y is added.
                addr = (low + S) & 0xFFFF;
                low = snes.memory.readByte(addr) & 0xFF;
                high = snes.memory.readByte((addr+1) & 0xFFFF) & 0xFF;
                addr = ((DBR & 0xFF) << 16) | high << 8 | low; 
                if (X16)
                    addr = (addr + Y) & 0xFFFFFF;
                else
                    addr = (addr + (Y & 0xFF)) & 0xFFFFFF;
                value = snes.memory.readByte(addr) & 0xFF;
                if (mode16)
                    value = value | ((snes.memory.readByte(addr+1) & 0xFF) << 8);
                break;
         // Store address, stack relative indirect, indexed with Y
            case 0x93:          // STA, S * (8 or 16)
                low = fetch() & 0xFF;
                addr = (low + S) & 0xFFFF;
                low = snes.memory.readByte(addr) & 0xFF;
                high = snes.memory.readByte((addr+1) & 0xFFFF) & 0xFF;
                addr = ((DBR & 0xFF) << 16) | high << 8 | low; 
                if (X16)
                    addr = (addr + Y) & 0xFFFFFF;
                else
                    addr = (addr + (Y & 0xFF)) & 0xFFFFFF;
                break;
        // One 8 bit operand, indexed X, through 00ff page
            case 0x15:          // ORA, X 8 or 16
            case 0x16:          // ASL DP X 8 or 16
            case 0x35:          // AND 8 or 16
            case 0x34:          // BIT X 8 or 16
            case 0x36:          // ROL 8 or 16
            case 0x55:          // EOR * 8 or 16
            case 0x56:          // LSR DP X * 8 or 16
            case 0x75:          // ADC 8 or 16
            case 0x76:          // ROR 8 or 16
            case 0xB5:          // LDA * 8 or 16
            case 0xD5:          // CMP * 8 or 16
            case 0xD6:          // DEC * 8 or 16
            case 0xF5:          // SBC * 8 or 16
            case 0xF6:          // INC * 8 or 16
                low = fetch() & 0xFF;
                // In dp,x mode D plus the offset is wrapped to 16 bits before X is added.
                addr = (low + D) & 0xFFFF;
                if (X16)
                    addr = (addr + X) & 0xFFFFFF;
                else
                    addr = (addr + (X & 0xFF)) & 0xFFFFFF;
                value = snes.memory.readByte(addr) & 0xFF;
                if (mode16)
                    value = value | ((snes.memory.readByte(addr+1) & 0xFF) << 8);
                break;
        // Store address, indexed X, through 00ff page
            case 0x74:          // STZ, X
            case 0x94:          // STY, X
            case 0x95:          // STA, X
                low = fetch() & 0xFF;
                addr = (low + D) & 0xFFFF;
                if (X16)
                    addr = (addr + X) & 0xFFFFFF;
                else
                    addr = (addr + (X & 0xFF)) & 0xFFFFFF;
                break;
        // One 8 bit operand, indexed X, through 00ff page, size from X flag
            case 0xB4:          // LDY X 8 or 16
                low = fetch() & 0xFF;
                addr = (low + D) & 0xFFFF;
                if (X16)
                    addr = (addr + X) & 0xFFFFFF;
                else
                    addr = (addr + (X & 0xFF)) & 0xFFFFFF;
                value = snes.memory.readByte(addr) & 0xFF;
                if (X16)
                    value = value | ((snes.memory.readByte(addr+1) & 0xFF) << 8);
                break;
         // Store address, indexed Y, through 00ff page
            case 0x96:          // STX Y 8 or 16
                low = fetch() & 0xFF;
                addr = (low + D) & 0xFFFF;
                if (X16)
                    addr = (addr + Y) & 0xFFFFFF;
                else
                    addr = (addr + (Y & 0xFF)) & 0xFFFFFF;
                break;
         // One 8 bit operand, indexed Y, through 00ff page, size from X flag
            case 0xB6:          // LDX Y 8 or 16
                low = fetch() & 0xFF;
                addr = (low + D) & 0xFFFF;
                if (X16)
                    addr = (addr + Y) & 0xFFFFFF;
                else
                    addr = (addr + (Y & 0xFF)) & 0xFFFFFF;
                value = snes.memory.readByte(addr) & 0xFF;
                if (X16)
                    value = value | ((snes.memory.readByte(addr+1) & 0xFF) << 8);
                break;
         // One 8 bit operand, direct page indirect long, indexed with Y
            case 0x17:          // ORA, Y 8 or 16
            case 0x37:          // AND * 8 or 16
            case 0x57:          // EOR * 8 or 16
            case 0x77:          // ADC 8 or 16
            case 0xB7:          // LDA * 8 or 16
            case 0xD7:          // CMP * 8 or 16
            case 0xF7:          // SBC * 8 or 16
                low = fetch() & 0xFF;
                addr = (low + D) & 0xFFFF;
                low = snes.memory.readByte(addr) & 0xFF;
                high = snes.memory.readByte((addr+1) & 0xFFFF) & 0xFF;
                page = snes.memory.readByte((addr+2) & 0xFFFF) & 0xFF;
                addr = (page << 16) | high << 8 | low; 
                if (X16)
                    addr = (addr + Y) & 0xFFFFFF;
                else
                    addr = (addr + (Y & 0xFF)) & 0xFFFFFF;
                value = snes.memory.readByte(addr) & 0xFF;
                if (mode16)
                    value = value | ((snes.memory.readByte(addr+1) & 0xFF) << 8);
                break;
         // Store address, direct page indirect long, indexed with Y
            case 0x97:          // STA * 8 or 16
                low = fetch() & 0xFF;
                addr = (low + D) & 0xFFFF;
                low = snes.memory.readByte(addr) & 0xFF;
                high = snes.memory.readByte((addr+1) & 0xFFFF) & 0xFF;
                page = snes.memory.readByte((addr+2) & 0xFFFF) & 0xFF;
                addr = (page << 16) | high << 8 | low; 
                if (X16)
                    addr = (addr + Y) & 0xFFFFFF;
                else
                    addr = (addr + (Y & 0xFF)) & 0xFFFFFF;
                break;
         // One 8 bit operand, direct page indirect
            case 0x12:          // ORA
            case 0x32:          // AND
            case 0x52:          // EOR 
            case 0x72:          // ADC 
            case 0xB2:          // LDA (8 or 16)
            case 0xD2:          // CMP (8 or 16)
            case 0xF2:          // SBC 
                low = fetch() & 0xFF;
                addr = (low + D) & 0xFFFF;
                low = snes.memory.readByte(addr) & 0xFF;
                high = snes.memory.readByte((addr+1) & 0xFFFF) & 0xFF;
                addr = ((DBR & 0xFF) << 16) | high << 8 | low; 
                value = snes.memory.readByte(addr) & 0xFF;
                if (mode16)
                    value = value | ((snes.memory.readByte(addr+1) & 0xFF) << 8);
                break;
         // Store address, direct page indirect
            case 0x92:          // STA
                low = fetch() & 0xFF;
                addr = (low + D) & 0xFFFF;
                low = snes.memory.readByte(addr) & 0xFF;
                high = snes.memory.readByte((addr+1) & 0xFFFF) & 0xFF;
                addr = ((DBR & 0xFF) << 16) | high << 8 | low; 
                break;
         // One 16 bit address, indexed X (PC bank, for jumps)
            case 0x7C:          // JMP (a,x)
            case 0xFC:          // JSR (a,x)
                low = fetch() & 0xFF;
                high = fetch() & 0xFF;
                // The index is added inside the program bank and wrapped to 16 bits, so the
                // pointer never leaves PBR's bank. The target read from it is a 16-bit PC.
                addr = ((high << 8 | low) + X & 0xFFFF) | ((PBR & 0xFF) << 16);
                low = snes.memory.readByte(addr) & 0xFF;
                high = snes.memory.readByte(addr+1) & 0xFF;
                addr = (high << 8 | low);
                break;
         // One 16 bit address, indirect (for jumps)
            case 0x6C:          // JMP (a)
                low = fetch() & 0xFF;
                high = fetch() & 0xFF;
                addr = (high << 8 | low);
                low = snes.memory.readByte(addr) & 0xFF;
                high = snes.memory.readByte(addr+1 & 0xffff) & 0xFF;
                // PC is loaded here in decode, and execute's case for 0x6C only records the name.
                // The pointer is read from bank zero, and the target stays in the current program
                // bank.
                PC = high << 8 | low;
            break;
         // One 16 bit address, indirect long (for jumps)
            case 0xDC:          // JMP [a]
                low = fetch() & 0xFF;
                high = fetch() & 0xFF;
                addr = (high << 8 | low);
                low = snes.memory.readByte(addr) & 0xFF;
                high = snes.memory.readByte(addr+1 & 0xffff) & 0xFF;
                PC = high << 8 | low;
                // Unlike 0x6C, this also replaces PBR from the third pointer byte, so the jump can
                // leave the bank.
                PBR = snes.memory.readByte(addr+2 & 0xffff) & 0xFF;
            break;
        // One 8 bit immediate byte
            case 0xC2:          // REP
            case 0xE2:          // SEP
                value = fetch() & 0xFF;
                break;
        // Word at a direct page address to push
            case 0xD4:          // PEI
                low = fetch() & 0xFF;
                addr = (D + low) & 0xFFFF;
                value = snes.memory.readByte(addr) & 0xFF;
                value = value | ((snes.memory.readByte(addr+1 & 0xFFFF) & 0xFF) << 8);
                break;
        // 16 bit value to push
            case 0xF4:          // PEA
                low = fetch() & 0xFF;
                high = fetch() & 0xFF;
                // PEA pushes only the low 16 bits of addr, so the DBR bank ORed in here never
                // reaches the stack.
                addr = ((DBR & 0xFF) << 16) | high << 8 | low;
                break;
            default:
                // An unknown opcode is only reported. addr and value keep the previous
                // instruction's values, and execution goes on.
                fault("Unrecognized opcode in decode: " + opcode);
                break;
        }        
    }
    
    /**
     * Executes the decoded instruction, based on the opcode.
     */
    public void execute() {
        int result = 0;
        opcodeName = "";
        switch(opcode) {
            case 0x00:          // BRK
                opcodeName = "BRK";
                BRK();
                break;
            case 0x02:          // COP
                opcodeName = "COP";
                COP();
                break;
            case 0x08:          // PHP
                opcodeName = "PHP";
                // P is rebuilt from the flag booleans before the push. Only its low byte is
                // stored, so the emulation bit never reaches the stack.
                updateP();
                // Emulation-mode pushes wrap S within page 1, while native pushes use the full
                // 16-bit S.
                if (EMULATION)
                    PUSHB8(P & 0xFF);
                else
                    PUSHB16(P & 0xFF);
                break;
            case 0x20:          // JSR 16 bit addr
                opcodeName = "JSR";
                // JSR pushes the address of its own last operand byte, not the next instruction,
                // and RTS adds the missing 1. For example, a JSR at 0x8000 leaves PC at 0x8003
                // after decode and pushes 0x8002, and RTS returns to 0x8003.
                if (EMULATION)
                    PUSHW8((PC - 1) & 0xFFFF); // points to last byte of instruction, add 1 when return
                else
                    PUSHW16((PC - 1) & 0xFFFF); // points to last byte of instruction, add 1 when return
                PC = addr & 0xFFFF;
                break;
            case 0x22:          // JSL address
                opcodeName = "JSR";
                // The bank is pushed first, then PC-1 as a word. RTL pulls the word and then the
                // bank, in reverse order.
                PUSHB16(PBR);
                PUSHW16((PC - 1) & 0xFFFF); // points to last byte of instruction, add 1 when return
                // In emulation mode the stack must stay in page 1, but the 16-bit pushes above may
                // have gone below 0x0100, so the high byte is forced back. For example, S = 0x0100
                // before a word push drops to 0x00FE and is corrected to 0x01FE.
                if (EMULATION) S = 0x100 | (S & 0xFF);
                PC = addr & 0xFFFF;
                PBR = (addr >> 16) & 0xFF;
                break;
            case 0xFC:          // JSR (a,x)
                opcodeName = "JSR";
                PUSHW16((PC - 1) & 0xFFFF);
                if (EMULATION) S = 0x100 | (S & 0xFF);
                PC = addr & 0xFFFF;
                break;
            case 0x24:          // BIT DP
            case 0x2C:          // BIT 16 bit addr
            case 0x34:          // BIT DP,x
            case 0x3C:          // BIT a,x
                opcodeName = "BIT";
                if (mode16)
                    BIT16(value);
                else
                    BIT8(value);
                break;
            case 0x28:          // PLP
                opcodeName = "PLP";
                updateP();
                if (EMULATION) {
                    // updateP ran first, so bit 8 of P holds EMULATION. Keeping the high byte
                    // while replacing the low eight bits lets updateFlagsFromP restore EMULATION
                    // instead of clearing it.
                    P = (P & 0xFF00) | (PULLB8() & 0xFF);
                    updateFlagsFromP();
                    MEMORYFLAG = true;  // these flags remain set in emulation mode
                    INDEXFLAG = true;
                } else {
                    P = (P & 0xFF00) | (PULLB16() & 0xFF);
                    updateFlagsFromP();
                }
                // This keeps the rule that X and Y hold values below 0x100 whenever INDEXFLAG is
                // set. The 8-bit load, pull and transfer paths keep whatever high byte is already
                // there, so it must be cleared here.
                if (INDEXFLAG) {
                    Y = Y & 0xFF;
                    X = X & 0xFF;
                }
                break;
            case 0x2B:          // PLD
                opcodeName = "PLD";
                D = PULLW16();
                // PLD sets the flags from all 16 bits of D, whatever the accumulator width.
                ZERO = ((D & 0xFFFF) == 0);
                NEGATIVE = ((D & 0x8000) != 0);
                if (EMULATION) S = 0x100 | (S & 0xFF);
                break;
            case 0x40:          // RTI
                opcodeName = "RTI";
                updateP();
                if (!EMULATION) {
                    // In native mode RTI pulls in the reverse of the interrupt push order: P, then
                    // PC, then the program bank.
                    P = (P & 0xFF00) | (PULLB16() & 0xFF);
                    updateFlagsFromP();
                    PC = PULLW16();
                    PBR = PULLB16();
                } else {
                    // Emulation-mode interrupts push no bank, so only P and PC come back and PBR
                    // keeps its value.
                    P = (P & 0xFF00) | (PULLB8() & 0xFF);
                    updateFlagsFromP();
                    PC = PULLW8();
                    MEMORYFLAG = true; 
                    INDEXFLAG = true;
                }
                if (INDEXFLAG) {
                    X = X & 0xFF;
                    Y = Y & 0xFF;
                }
                break;
            case 0x4B:          // PHK
                opcodeName = "PHK";
                if (EMULATION)
                    PUSHB8(PBR & 0xFF);
                else
                    PUSHB16(PBR & 0xFF);
                break;
            case 0x60:          // RTS
                opcodeName = "RTS";
                if (EMULATION)
                    PC = (PULLW8() & 0xFFFF); // return address
                else
                    PC = (PULLW16() & 0xFFFF); // return address
                PC = (PC + 1) & 0xFFFF; // actual return address is next instruction
                break;
            case 0x6B:          // RTL
                opcodeName = "RTL";
                PC = (PULLW16() & 0xFFFF); // return address
                PBR = (PULLB16() & 0xFF);
                if (EMULATION) S = 0x100 | (S & 0xFF);
                PC = (PC + 1) & 0xFFFF; // actual return address is next instruction
                break;
            case 0x62:          // PER
                opcodeName = "PER";
                // This pushes the address computed in decode, which is the PC after the operand
                // plus the 16-bit offset.
                PUSHW16(addr);
                if (EMULATION) S = 0x100 | (S & 0xFF);
                break;
            case 0x44:          // MVP 
                opcodeName = "MVP";
                // Decode stored the first operand byte in value as the destination bank and the
                // second in value2 as the source bank. X and Y give the 16-bit source and
                // destination offsets.
                DBR = value;    // DBR is destination bank
                int srcaddr = (value2 & 0xFF) << 16 | (X & 0xffff);
                int destaddr = (DBR & 0xFF) << 16 | (Y & 0xffff);
                snes.memory.writeByte(destaddr,snes.memory.readByte(srcaddr));
                if (X16) {
                    // MVP walks downward from the ends of both blocks. With 8-bit index registers
                    // the offsets wrap within 0x00 to 0xFF.
                    X = (X - 1) & 0xffff;
                    Y = (Y - 1) & 0xffff;
                } else {
                    X = (X - 1) & 0xFF;
                    Y = (Y - 1) & 0xFF;
                }
                A = (A - 1) & 0xffff;
                // Only one byte moves per execution. Moving PC back over the opcode and its two
                // bank operands makes the next fetch run this same instruction again. A holds the
                // byte count minus one, so the loop ends after the move that wraps A from 0 to
                // 0xFFFF; for example, A = 2 moves three bytes.
                if (A != 0xFFFF) PC = (PC - 3) & 0xffff; // repeat
                break;
            case 0x54:          // MVN 
                opcodeName = "MVN";
                DBR = value;    // DBR is destination bank
                srcaddr = (value2 & 0xFF) << 16 | (X & 0xffff);
                destaddr = (DBR & 0xFF) << 16 | (Y & 0xffff);
                snes.memory.writeByte(destaddr,snes.memory.readByte(srcaddr));
                if (X16) {
                    // MVN walks upward from the starts of both blocks, with the same 8-bit wrap
                    // for short index registers.
                    X = (X + 1) & 0xffff;
                    Y = (Y + 1) & 0xffff;
                } else {
                    X = (X + 1) & 0xFF;
                    Y = (Y + 1) & 0xFF;
                }
                A = (A - 1) & 0xffff;
                if (A != 0xFFFF) PC = (PC - 3) & 0xffff; // repeat
                break;
            // 0x08F is the same value as 0x8F, STA long.
            case 0x08F:          // STA (a,l) 8 or 16
                opcodeName = "STA";
                if (mode16) {
                    result = STA16();
                    // 16-bit results are written low byte first at addr and high byte at addr+1,
                    // matching how decode reads two-byte operands.
                    snes.memory.writeByte(addr,(byte)(result & 0xFF));
                    snes.memory.writeByte(addr+1,(byte)((result >> 8) & 0xFF));
                } else {
                    result = STA8();
                    snes.memory.writeByte(addr,(byte)(result & 0xFF));
                }
                break;
            case 0x8C:          // STY (a) 8 or 16
            case 0x84:          // STY (dp) 8 or 16
            case 0x94:          // STY (dp,x) 8 or 16
                opcodeName = "STY";
                // STX and STY widths follow the index flag, not the accumulator flag.
                if (X16) {
                    result = STY16();
                    snes.memory.writeByte(addr,(byte)(result & 0xFF));
                    snes.memory.writeByte(addr+1,(byte)((result >> 8) & 0xFF));
                } else {
                    result = STY8();
                    snes.memory.writeByte(addr,(byte)(result & 0xFF));
                }
                break;
            case 0x9C:          // STZ (a) 8 or 16
            case 0x64:          // STZ (dp) 8 or 16
            case 0x74:          // STZ (dp,x) 8 or 16
            case 0x9E:          // STZ (a,x) 8 or 16
                opcodeName = "STZ";
                if (mode16) {
                    // STZ always returns 0, so only the width decides whether one or two bytes are
                    // cleared.
                    result = STZ();
                    snes.memory.writeByte(addr,(byte)(result & 0xFF));
                    snes.memory.writeByte(addr+1,(byte)((result >> 8) & 0xFF));
                } else {
                    result = STZ();
                    snes.memory.writeByte(addr,(byte)(result & 0xFF));
                }
                break;
            case 0x8E:          // STX (a) 8 or 16
            case 0x86:          // STX (dp) 8 or 16
            case 0x96:          // STX (dp,y) 8 or 16
                opcodeName = "STX";
                if (X16) {
                    result = STX16();
                    snes.memory.writeByte(addr,(byte)(result & 0xFF));
                    snes.memory.writeByte(addr+1,(byte)((result >> 8) & 0xFF));
                } else {
                    result = STX8();
                    snes.memory.writeByte(addr,(byte)(result & 0xFF));
                }
                break;
            case 0x8D:          // STA (a) 8 or 16
            case 0x85:          // STA (dp) 8 or 16
            case 0x95:          // STA (dp,x) 8 or 16
            case 0x92:          // STA (dp) 8 or 16
            case 0x87:          // STA [dp] 8 or 16
            case 0x97:          // STA [dp],y 8 or 16
            case 0x81:          // STA (dp,x) 8 or 16
            case 0x83:          // STA (sr,s) 8 or 16
            case 0x91:          // STA (dp),y 8 or 16
            case 0x93:          // STA (sr,s),y 8 or 16
            case 0x9D:          // STA (a),x 8 or 16
            case 0x9F:          // STA (al),x 8 or 16
            case 0x99:          // STA (a),y 8 or 16
                opcodeName = "STA";
                if (mode16) {
                    result = STA16();
                    snes.memory.writeByte(addr,(byte)(result & 0xFF));
                    snes.memory.writeByte(addr+1,(byte)((result >> 8) & 0xFF));
                } else {
                    result = STA8();
                    snes.memory.writeByte(addr,(byte)(result & 0xFF));
                }
                break;
            case 0x6D:          // ADC 8 or 16
            case 0x69:          // ADC 8 or 16
            case 0x65:          // ADC 8 or 16
            case 0x67:          // ADC 8 or 16
            case 0x6F:          // ADC 8 or 16
            case 0x7D:          // ADC 8 or 16
            case 0x7F:          // ADC 8 or 16
            case 0x79:          // ADC 8 or 16
            case 0x75:          // ADC 8 or 16
            case 0x77:          // ADC 8 or 16
            case 0x72:          // ADC 8 or 16
            case 0x73:          // ADC 8 or 16
            case 0x61:          // ADC 8 or 16
            case 0x63:          // ADC 8 or 16
            case 0x71:          // ADC 8 or 16
                opcodeName = "ADC";
                if (mode16) 
                    ADC16(value);
                else 
                    ADC8(value);
                break;
            case 0xED:          // SBC 8 or 16
            case 0xE9:          // SBC 8 or 16
            case 0xE5:          // SBC 8 or 16
            case 0xE7:          // SBC 8 or 16
            case 0xEF:          // SBC 8 or 16
            case 0xFD:          // SBC 8 or 16
            case 0xFF:          // SBC 8 or 16
            case 0xF9:          // SBC 8 or 16
            case 0xF5:          // SBC 8 or 16
            case 0xF7:          // SBC 8 or 16
            case 0xF2:          // SBC 8 or 16
            case 0xF3:          // SBC 8 or 16
            case 0xE1:          // SBC 8 or 16
            case 0xE3:          // SBC 8 or 16
            case 0xF1:          // SBC 8 or 16
                opcodeName = "SBC";
                if (mode16) { 
                    SBC16(value);
                } else { 
                    SBC8(value);
                }
                break;
            case 0x8B:          // PHB
                opcodeName = "PHB";
                if (EMULATION)
                    PUSHB8(DBR & 0xFF);
                else
                    PUSHB16(DBR & 0xFF);
                break;
            case 0xAB:          // PLB
                opcodeName = "PLB";
                if (EMULATION)
                    DBR = PULLB8(); 
                else
                    DBR = PULLB16(); 
                // PLB sets ZERO and NEGATIVE from the pulled bank byte.
                ZERO = ((DBR & 0xFF) == 0);
                NEGATIVE = ((DBR & 0x80) != 0);
                break;
            case 0x0B:          // PHD
                opcodeName = "PHD";
                // D is always pushed as a word, even in emulation mode.
                PUSHW16(D);
                if (EMULATION) S = 0x100 | (S & 0xFF);
                break;
            case 0xF4:          // PEA
                opcodeName = "PEA";
                PUSHW16(addr);
                if (EMULATION) S = 0x100 | (S & 0xFF);
                break;
            case 0xD4:          // PEI
                opcodeName = "PEI";
                PUSHW16(value);
                if (EMULATION) S = 0x100 | (S & 0xFF);
                break;
            case 0x88:          // DEY
                opcodeName = "DEY";
                if (X16)
                    DEY16();
                else
                    DEY8();
                break;
            case 0x8A:          // TXA
                opcodeName = "TXA";
                TXA();
                break;
            case 0x98:          // TYA
                opcodeName = "TYA";
                TYA();
                break;
            case 0xC8:          // INY
                opcodeName = "INY";
                if (X16)
                    INY16();
                else
                    INY8();
                break;
            case 0xCA:          // DEX
                opcodeName = "DEX";
                if (X16)
                    DEX16();
                else
                    DEX8();
                break;
            case 0x18:          // CLC
                opcodeName = "CLC";
                CARRY = false; 
                break;
            case 0x38:          // SEC
                opcodeName = "SEC";
                CARRY = true; 
                break;
            case 0xB8:          // CLV
                opcodeName = "CLV";
                OVERFLOW = false; 
                break;
            case 0xD8:          // CLD
                opcodeName = "CLD";
                DECIMAL = false; 
                break;
            case 0xF8:          // SED
                opcodeName = "SED";
                DECIMAL = true; 
                break;
            case 0x58:          // CLI
                opcodeName = "CLI";
                IRQ = false; 
                break;
            case 0x78:          // SEI
                opcodeName = "SEI";
                IRQ = true; 
                break;
            case 0xE8:          // INX
                opcodeName = "INX";
                if (X16)
                    INX16();
                else
                    INX8();
                break;
            case 0x1B:          //  TCS
                opcodeName = "TCS";
                TCS();
                break;
            case 0x3B:          //  TSC
                opcodeName = "TSC";
                TSC();
                break;
            case 0x9B:          //  TXY
                opcodeName = "TXY";
                TXY();
                break;
            case 0xBB:          //  TYX
                opcodeName = "TYX";
                TYX();
                break;
            case 0x5B:          //  TCD
                opcodeName = "TCD";
                TCD();
                break;
            case 0x7B:          //  TDC
                opcodeName = "TDC";
                TDC();
                break;
            case 0xEB:          //  XBA
                opcodeName = "XBA";
                XBA();
                break;
            case 0xFB:          //  XCE
                opcodeName = "XCE";
                XCE();
                break;
            case 0x9A:          // TXS
                opcodeName = "TXS";
                TXS();
                break;
            case 0xBA:          // TSX
                opcodeName = "TSX";
                TSX();
                break;
            case 0x1A:          // INA
                opcodeName = "INA";
                if (mode16)
                    INA16();
                else
                    INA8();
                break;
            case 0x3A:          // DEA
                opcodeName = "DEA";
                if (mode16)
                    DEA16();
                else
                    DEA8();
                break;
            case 0xCB:          // WAI
                opcodeName = "WAI";
                // PC is moved back onto the WAI opcode, so each later call of doAnInstruction
                // fetches this WAI again. waitForInterrupt records that the processor is waiting.
                PC = (PC - 1) & 0xFFFF; // wait until this instruction
                waitForInterrupt = true;
                break;
            case 0xAA:          //  TAX
                opcodeName = "TAX";
                TAX();
                break;
            case 0xA8:          //  TAY
                opcodeName = "TAY";
                TAY();
                break;
            case 0x66:          // ROR dp
            case 0x6E:          // ROR a
            case 0x76:          // ROR dp,x
            case 0x7E:          // ROR a,x
                opcodeName = "ROR";
                if (mode16) {
                    result = ROR16(value);
                    snes.memory.writeByte(addr,(byte)(result & 0xFF));
                    snes.memory.writeByte(addr+1,(byte)((result & 0xFF00) >> 8));
                } else {
                    result = ROR8(value);
                    snes.memory.writeByte(addr,(byte)(result & 0xFF));
                }
                break;
            case 0x6A:          // ROR A
                opcodeName = "ROR";
                // In 8-bit mode only the low byte of A changes, and the high byte is kept.
                if (mode16)
                    A = ROR16(A) & 0xFFFF;
                else
                    A = A & ~0xFF | ROR8(A & 0xFF) & 0xFF;
                break;
            case 0x0F:          // ORA * 8 or 16
            case 0x03:          // ORA * 8 or 16
            case 0x0D:          // ORA 16 bit value
            case 0x11:          // ORA  8 or 16
            case 0x12:          // ORA 8 or 16
            case 0x13:          // ORA 8 or 16
            case 0x15:          // ORA 8 or 16
            case 0x17:          // ORA 8 or 16
            case 0x19:          // ORA 8 or 16
            case 0x1D:          // ORA * 8 or 16
            case 0x1F:          // ORA
            case 0x01:          // ORA * 8 or 16
            case 0x05:          // ORA * 8 or 16
            case 0x07:          // ORA * 8 or 16
            case 0x09:          // ORA IM * 8 or 16
                opcodeName = "ORA";
                if (mode16)
                    OR16(value);
                else
                    OR8(value);
                break;
            case 0x04:          // TSB dp
            case 0x0C:          // TSB a
                opcodeName = "TSB";
                if (mode16) {
                    result = TSB16(value);
                    snes.memory.writeByte(addr, (byte) (result & 0xFF));
                    snes.memory.writeByte(addr + 1, (byte) ((result & 0xFF00) >> 8));
                } else {
                    result = TSB8(value);
                    snes.memory.writeByte(addr, (byte) (result & 0xFF));
                }
                break;
            case 0x14:          // TRB dp
            case 0x1C:          // TRB a
                opcodeName = "TRB";
                if (mode16) {
                    result = TRB16(value);
                    snes.memory.writeByte(addr, (byte) (result & 0xFF));
                    snes.memory.writeByte(addr + 1, (byte) ((result & 0xFF00) >> 8));
                } else {
                    result = TRB8(value);
                    snes.memory.writeByte(addr, (byte) (result & 0xFF));
                }
                break;
            case 0x0E:          // ASL
            case 0x06:          // ASL 8bit, direct page
            case 0x16:          // ASL 8bit, direct page, x
            case 0x1E:          // ASL a, x
                opcodeName = "ASL";
                if (mode16) {
                    result = ASL16(value);
                    snes.memory.writeByte(addr, (byte) (result & 0xFF));
                    snes.memory.writeByte(addr + 1, (byte) ((result & 0xFF00) >> 8));
                } else {
                    result = ASL8(value);
                    snes.memory.writeByte(addr, (byte) (result & 0xFF));
                }
                break;
            case 0x0A:          // ASL A
                opcodeName = "ASL";
                if (mode16)
                    A = ASL16(A) & 0xFFFF;
                else
                    A = A & ~0xFF | ASL8(A & 0xFF) & 0xFF;
                break;
            case 0x4E:          // LSR
            case 0x46:          // LSR 8bit, direct page
            case 0x56:          // LSR 8bit, direct page, x
            case 0x5E:          // LSR nnn, x
                opcodeName = "LSR";
                if (mode16) {
                    result = LSR16(value);
                    snes.memory.writeByte(addr, (byte) (result & 0xFF));
                    snes.memory.writeByte(addr + 1, (byte) ((result & 0xFF00) >> 8));
                } else {
                    result = LSR8(value);
                    snes.memory.writeByte(addr, (byte) (result & 0xFF));
                }
                break;
            case 0x4A:          // LSR A
                opcodeName = "LSR";
                if (mode16)
                    A = LSR16(A) & 0xFFFF;
                else
                    A = A & ~0xFF | LSR8(A & 0xFF) & 0xFF;
                break;
            case 0x27:          // AND 8 or 16
            case 0x25:          // AND 8 or 16
            case 0x23:          // AND 8 or 16
            case 0x21:          // AND 8 or 16
            case 0x3F:          // AND 8 or 16
            case 0x3D:          // AND 8 or 16
            case 0x39:          // AND 8 or 16
            case 0x35:          // AND 8 or 16
            case 0x33:          // AND 8 or 16
            case 0x32:          // AND 8 or 16
            case 0x31:          // AND 8 or 16
            case 0x2F:          // AND 8 or 16
            case 0x2D:          // AND 8 or 16
            case 0x29:          // AND 8 or 16
            case 0x37:          // AND 8 or 16
                opcodeName = "AND";
                if (mode16)
                    AND16(value);
                else
                    AND8(value);
                break;
            case 0xC1:          // CMP 8 or 16
            case 0xC5:          // CMP 8 or 16
            case 0xC3:          // CMP,s * 8 or 16
            case 0xC7:          // CMP * 8 or 16
            case 0xCD:          // CMP 8 or 16
            case 0xC9:          // CMP * 8 or 16
            case 0xCF:          // CMPlong * 8 or 16
            case 0xDF:          // CMPlong,x * 8 or 16
            case 0xD5:          // CMP 8 or 16
            case 0xD7:          // CMP 8 or 16
            case 0xDD:          // CMP 8 or 16
            case 0xD9:          // CMP 8 or 16
            case 0xD3:          // CMP 8 or 16
            case 0xD2:          // CMP 8 or 16
            case 0xD1:          // CMP 8 or 16
                opcodeName = "CMP";
                if (mode16) 
                    CMP16(value);
                else 
                    CMP8(value);
                break;
            case 0x89:          // BIT immediate (only changes Z flag)
                opcodeName = "BIT";
                // BIT immediate changes only ZERO; NEGATIVE and OVERFLOW keep their values, unlike
                // the memory forms of BIT.
                if (mode16)
                    ZERO = ((A & value) == 0);
                else
                    ZERO = ((((A & 0xFF ) & (value & 0xFF)) == 0));
                break;
            case 0xE0:          // CPX 8 or 16
            case 0xE4:          // CPX 8 or 16
            case 0xEC:          // CPX 8 or 16
                opcodeName = "CPX";
                if (X16) 
                    CPX16(value);
                else 
                    CPX8(value);
                break;
            case 0xC0:          // CPY 8 or 16
            case 0xC4:          // CPY 8 or 16
            case 0xCC:          // CPY 8 or 16
                opcodeName = "CPY";
                if (X16) 
                    CPY16(value);
                else 
                    CPY8(value);
                break;
            case 0x49:          // EOR #
            case 0x41:          // EOR 
            case 0x43:          // EOR 
            case 0x45:          // EOR 
            case 0x47:          // EOR 
            case 0x4D:          // EOR 
            case 0x4F:          // EOR LONG
            case 0x51:          // EOR 
            case 0x52:          // EOR 
            case 0x53:          // EOR 
            case 0x55:          // EOR
            case 0x57:          // EOR 
            case 0x59:          // EOR
            case 0x5D:          // EOR
            case 0x5F:          // EOR LONG,x
                opcodeName = "EOR";
                if (mode16)
                    EOR16(value);
                else
                    EOR8(value);
                break;
            case 0xA0:          // LDY 8 or 16
            case 0xA4:          // LDY 8 or 16
            case 0xAC:          // LDY 8 or 16
            case 0xB4:          // LDY 8 or 16
            case 0xBC:          // LDY 8 or 16
                opcodeName = "LDY";
                if (X16)
                    LDY16(value);
                else
                    LDY8(value);
                break;
            case 0xA1:          // LDA 8 or 16
            case 0xA3:          // LDA 8 or 16
            case 0xA5:          // LDA 8 or 16
            case 0xA7:          // LDA 8 or 16
            case 0xA9:          // LDA 8 or 16
            case 0xAD:          // LDA 8 or 16
            case 0xAF:          // LDA 8 or 16
            case 0xB1:          // LDA 8 or 16
            case 0xB2:          // LDA 8 or 16
            case 0xB3:          // LDA 8 or 16
            case 0xB5:          // LDA 8 or 16
            case 0xB7:          // LDA 8 or 16
            case 0xB9:          // LDA 8 or 16
            case 0xBD:          // LDA 8 or 16
            case 0xBF:          // LDA 8 or 16
                opcodeName = "LDA";
                if (mode16)
                    LDA16(value);
                else
                    LDA8(value);
                break;
            case 0xA2:          // LDX 8 or 16
            case 0xA6:          // LDX 8 or 16
            case 0xAE:          // LDX 8 or 16
            case 0xB6:          // LDX 8 or 16
            case 0xBE:          // LDX 8 or 16
                opcodeName = "LDX";
                if (X16)
                    LDX16(value);
                else
                    LDX8(value);
                break;
            case 0xC6:          // DEC 8 or 16
            case 0xCE:          // DEC 8 or 16
            case 0xD6:          // DEC 8 or 16
            case 0xDE:          // DEC 8 or 16
                opcodeName = "DEC";
                if (mode16) {
                    result = DEC16(value);
                    snes.memory.writeByte(addr, (byte) (result & 0xFF));
                    snes.memory.writeByte(addr + 1, (byte) ((result & 0xFF00) >> 8));
                } else {
                    result = DEC8(value);
                    snes.memory.writeByte(addr, (byte) (result & 0xFF));
                }
                break;
            case 0xE6:          // INC 8 or 16
            case 0xEE:          // INC 8 or 16
            case 0xF6:          // INC 8 or 16
            case 0xFE:          // INC 8 or 16
                opcodeName = "INC";
                if (mode16) {
                    result = INC16(value);
                    snes.memory.writeByte(addr, (byte) (result & 0xFF));
                    snes.memory.writeByte(addr + 1, (byte) ((result & 0xFF00) >> 8));
                } else {
                    result = INC8(value);
                    snes.memory.writeByte(addr, (byte) (result & 0xFF));
                }
                break;
            case 0x80:          // BRA
                opcodeName = "BRA";
                BRA(addr);
                break;
            case 0x82:          // BRL
                opcodeName = "BRL";
                BRL(addr);
                break;
            case 0x4C:          // JMP instructions
            case 0x5C:          // JMP instructions
                opcodeName = "JMP";
                PC = addr & 0xFFFF;
                PBR = (addr >> 16) & 0xFF;
                break;
            // PC, and PBR for 0xDC, were already loaded in decode, so nothing is left to do here.
            case 0x6C:          // JMP (a), PC set during decode
            case 0xDC:          // JMP [a], PC set during decode
                opcodeName = "JMP";
                break;
            // 0x07C is the same value as 0x7C. Decode already fetched the target through the
            // pointer.
            case 0x07C:          // JMP (a,x)
                opcodeName = "JMP";
                PC = addr;
                break;
            case 0x2E:          // ROL 8 or 16
            case 0x26:          // ROL 
            case 0x36:          // ROL,x
            case 0x3E:          // ROL,x
                opcodeName = "ROL";
                if (mode16) {
                    result = ROL16(value);
                    snes.memory.writeByte(addr, (byte) (result & 0xFF));
                    snes.memory.writeByte(addr + 1, (byte) ((result & 0xFF00) >> 8));
                } else {
                    result = ROL8(value);
                    snes.memory.writeByte(addr, (byte) (result & 0xFF));
                }
                break;
            case 0x2A:          // ROL A
                opcodeName = "ROL";
                if (mode16)
                    A = ROL16(A) & 0xFFFF;
                else
                    A = A & ~0xFF | ROL8(A & 0xFF) & 0xFF;
                break;
            case 0x10:      // BPL (relative)
                opcodeName = "BPL";
                BPL(addr);
                break;
            case 0x30:      // BMI (relative) 
                opcodeName = "BMI";
                BMI(addr);
                break;
            case 0x50:      // BVC (relative)
                opcodeName = "BVC";
                BVC(addr);
                break;
            case 0x70:      // BVS (relative)
                opcodeName = "BVS";
                BVS(addr);
                break;
            case 0xB0:      // BCS (relative)
                opcodeName = "BCS";
                BCS(addr);
                break;
            case 0x90:      // BCC (relative)
                opcodeName = "BCC";
                BCC(addr);
                break;
            case 0xD0:      // BNE (relative)
                opcodeName = "BNE";
                BNE(addr);
                break;
            case 0xF0:      // BEQ (relative)
                opcodeName = "BEQ";
                BEQ(addr);
                break;
            case 0x48:          // PHA
                opcodeName = "PHA";
                // In emulation mode and in native 8-bit mode one byte is pushed; the two differ
                // only in whether S wraps within page 1.
                if (EMULATION)
                    PUSHB8((A & 0xFF));
                else if (!mode16)
                    PUSHB16((A & 0xFF));
                else
                    PUSHW16(A);
                break;
            case 0x68:          // PLA
                opcodeName = "PLA";
                if (EMULATION) {
                    // An 8-bit pull replaces only the low byte of A, and the flags come from that
                    // byte alone.
                    A = (A & 0xFF00 | PULLB8() & 0xFF);
                    ZERO = ((A & 0xFF) == 0);
                    NEGATIVE = ((A & 0x80) != 0);
                } else if (!mode16) {
                    A = (A & 0xFF00 | PULLB16() & 0xFF);
                    ZERO = ((A & 0xFF) == 0);
                    NEGATIVE = ((A & 0x80) != 0);
                } else {
                    A = PULLW16();
                    ZERO = ((A & 0xFFFF) == 0);
                    NEGATIVE = ((A & 0x8000) != 0);
                }
                break;
            case 0x5A:          // PHY
                opcodeName = "PHY";
                if (EMULATION)
                    PUSHB8(Y & 0xFF);
                else if (!X16)
                    PUSHB16(Y & 0xFF);
                else
                    PUSHW16(Y);
                break;
            case 0xFA:   // PLX
                opcodeName = "PLX";
                if (EMULATION) {
                    X = X & 0xFF00 | PULLB8() & 0xFF;
                    ZERO = ((X & 0xFF) == 0);
                    NEGATIVE = ((X & 0x80) != 0);
                } else if (!X16) {
                    X = X & 0xFF00 | PULLB16() & 0xFF;
                    ZERO = ((X & 0xFF) == 0);
                    NEGATIVE = ((X & 0x80) != 0);
                } else {
                    X = PULLW16();
                    ZERO = ((X & 0xFFFF) == 0);
                    NEGATIVE = ((X & 0x8000) != 0);
                }
                break;
            case 0x7A:          // PLY
                opcodeName = "PLY";
                if (EMULATION) {
                    Y = Y & 0xFF00 | PULLB8() & 0xFF;
                    ZERO = ((Y & 0xFF) == 0);
                    NEGATIVE = ((Y & 0x80) != 0);
                } else if (!X16) {
                    Y = Y & 0xFF00 | PULLB16() & 0xFF;
                    ZERO = ((Y & 0xFF) == 0);
                    NEGATIVE = ((Y & 0x80) != 0);
                } else {
                    Y = PULLW16();
                    ZERO = ((Y & 0xFFFF) == 0);
                    NEGATIVE = ((Y & 0x8000) != 0);
                }
                break;
            case 0xDA:          // PHX
                opcodeName = "PHX";
                if (EMULATION)
                    PUSHB8(X & 0xFF);
                else if (!X16)
                    PUSHB16(X & 0xFF);
                else
                    PUSHW16(X);
                break;
            case 0xC2:          // REP
                opcodeName = "REP";
                updateP();
                // REP clears every status bit set in its operand and leaves the rest. For example,
                // REP #0x30 clears MEMORYFLAG (0x20) and INDEXFLAG (0x10), which widens A, X and Y
                // from the next decode on. Bit 8 of P is left alone, so EMULATION survives
                // updateFlagsFromP.
                P = (P & 0xFF00) | (P & (~value&0xFF));
                updateFlagsFromP();
                // In emulation mode the width flags cannot be cleared, whatever the operand.
                if (EMULATION) {
                    INDEXFLAG = true;
                    MEMORYFLAG = true; 
                }
                if (INDEXFLAG) {
                    X = X & 0xFF;
                    Y = Y & 0xFF;
                }
                break;
            case 0xE2:          // SEP
                opcodeName = "SEP";
                updateP();
                // SEP sets every status bit set in its operand. For example, SEP #0x20 makes the
                // accumulator 8-bit from the next decode.
                P = (P & 0xFF00) | (P | (value & 0xff));
                updateFlagsFromP();
                if (EMULATION) {
                    INDEXFLAG = true;
                    MEMORYFLAG = true; 
                }
                // Setting INDEXFLAG drops the high bytes of X and Y at once, the same rule PLP,
                // RTI and XCE keep.
                if (INDEXFLAG) {
                    X = X & 0xFF;
                    Y = Y & 0xFF;
                }
                break;
            case 0xEA:          // NOP *
                opcodeName = "NOP";
                break;
            case 0x42:          // WDM
                opcodeName = "WDM";
                PC = (PC + 1) & 0xFFFF; // step over the signature byte, which decode left
                break;
            case 0xDB:          // STP
                opcodeName = "STP";
                PC = (PC - 1) & 0xFFFF; // stopped on this opcode until a reset
                break;
            default:
                fault("Unrecognized opcode in execution: " + opcode);
                break;
        }
    }
    
    /**
     * Number of cycles the current instruction takes.
     * @return 
     */
    private int cycledelay() {
        // This is the base cycle count per opcode, as passed to docycles. Extra cycles for a
        // direct page not on a page boundary and for taken branches are counted separately in
        // cycleCount. The default reports the opcode and returns 0, so no time passes.
        switch(opcode) {
            case 0x00:
            case 0x02:
            case 0x13:
            case 0x1E:
            case 0x33:
            case 0x3E:
            case 0x53:
            case 0x5E:
            case 0x73:
            case 0x7E:
            case 0x93:
            case 0xB3:
            case 0xD3:
            case 0xDE:
            case 0xF3:
            case 0xFE:
                return 7;
            case 0x01:
            case 0x07:
            case 0x0C:
            case 0x0E:
            case 0x16:
            case 0x17:
            case 0x1C:
            case 0x20:
            case 0x21:
            case 0x27:
            case 0x2E:
            case 0x36:
            case 0x37:
            case 0x40:
            case 0x41:
            case 0x47:
            case 0x4E:
            case 0x56:
            case 0x57:
            case 0x60:
            case 0x61:
            case 0x62:
            case 0x67:
            case 0x6B:
            case 0x6E:
            case 0x76:
            case 0x77:
            case 0x7C:
            case 0x81:
            case 0x87:
            case 0x91:
            case 0x97:
            case 0xA1:
            case 0xA7:
            case 0xB7:
            case 0xC1:
            case 0xC7:
            case 0xCE:
            case 0xD4:
            case 0xD6:
            case 0xD7:
            case 0xDC:
            case 0xE1:
            case 0xE7:
            case 0xEE:
            case 0xF6:
            case 0xF7:
                return 6;
            case 0x03:
            case 0x0B:
            case 0x0D:
            case 0x15:
            case 0x19:
            case 0x1D:
            case 0x23:
            case 0x28:
            case 0x2C:
            case 0x2D:
            case 0x34:
            case 0x35:
            case 0x39:
            case 0x3C:
            case 0x3D:
            case 0x43:
            case 0x4D:
            case 0x55:
            case 0x59:
            case 0x5C:
            case 0x5D:
            case 0x63:
            case 0x68:
            case 0x6D:
            case 0x74:
            case 0x75:
            case 0x79:
            case 0x7A:
            case 0x7D:
            case 0x82:
            case 0x83:
            case 0x8C:
            case 0x8D:
            case 0x8E:
            case 0x94:
            case 0x95:
            case 0x96:
            case 0x9C:
            case 0xA3:
            case 0xAB:
            case 0xAC:
            case 0xAD:
            case 0xAE:
            case 0xB4:
            case 0xB5:
            case 0xB6:
            case 0xB9:
            case 0xBC:
            case 0xBD:
            case 0xBE:
            case 0xC3:
            case 0xCC:
            case 0xCD:
            case 0xD5:
            case 0xD9:
            case 0xDD:
            case 0xE3:
            case 0xEC:
            case 0xED:
            case 0xF5:
            case 0xF9:
            case 0xFA:
            case 0xFD:
                return 4;
            case 0x04:
            case 0x06:
            case 0x0F:
            case 0x11:
            case 0x12:
            case 0x14:
            case 0x1F:
            case 0x26:
            case 0x2B:
            case 0x2F:
            case 0x31:
            case 0x32:
            case 0x3F:
            case 0x46:
            case 0x4F:
            case 0x51:
            case 0x52:
            case 0x5F:
            case 0x66:
            case 0x6C:
            case 0x6F:
            case 0x71:
            case 0x72:
            case 0x7F:
            case 0x8F:
            case 0x92:
            case 0x99:
            case 0x9D:
            case 0x9E:
            case 0x9F:
            case 0xAF:
            case 0xB1:
            case 0xB2:
            case 0xBF:
            case 0xC6:
            case 0xCF:
            case 0xD1:
            case 0xD2:
            case 0xDF:
            case 0xE6:
            case 0xEF:
            case 0xF1:
            case 0xF2:
            case 0xF4:
            case 0xFF:
                return 5;
            case 0x05:
            case 0x08:
            case 0x24:
            case 0x25:
            case 0x45:
            case 0x48:
            case 0x4B:
            case 0x4C:
            case 0x5A:
            case 0x64:
            case 0x65:
            case 0x80:
            case 0x84:
            case 0x85:
            case 0x86:
            case 0x8B:
            case 0xA4:
            case 0xA5:
            case 0xA6:
            case 0xC2:
            case 0xC4:
            case 0xC5:
            case 0xCB:
            case 0xDA:
            case 0xDB:
            case 0xE2:
            case 0xE4:
            case 0xE5:
            case 0xEB:
                return 3;
            case 0x09:
            case 0x0A:
            case 0x10:
            case 0x18:
            case 0x1A:
            case 0x1B:
            case 0x29:
            case 0x2A:
            case 0x30:
            case 0x38:
            case 0x3A:
            case 0x3B:
            case 0x42:
            case 0x49:
            case 0x4A:
            case 0x50:
            case 0x58:
            case 0x5B:
            case 0x69:
            case 0x6A:
            case 0x70:
            case 0x78:
            case 0x7B:
            case 0x88:
            case 0x89:
            case 0x8A:
            case 0x90:
            case 0x98:
            case 0x9A:
            case 0x9B:
            case 0xA0:
            case 0xA2:
            case 0xA8:
            case 0xA9:
            case 0xAA:
            case 0xB0:
            case 0xB8:
            case 0xBA:
            case 0xBB:
            case 0xC0:
            case 0xC8:
            case 0xC9:
            case 0xCA:
            case 0xD0:
            case 0xD8:
            case 0xE0:
            case 0xE8:
            case 0xE9:
            case 0xEA:
            case 0xF0:
            case 0xF8:
            case 0xFB:
                return 2;
            case 0x22:          // JSL
            case 0xFC:          // JSR (a,x)
                return 8;
            case 0x44:          // MVP 
            case 0x54:          // MVN
                // Each execution moves one byte, so this count is charged once per byte moved.
                return 3;
            default:
                fault("Unrecognized opcode in cycle count " + opcode);
                return 0;
        }
    }
    
    /**
     * Branch instructions
     */
    private void BCC(int addr) {
        // addr is the absolute target worked out in decode. When the branch is not taken, PC
        // already points at the next instruction.
        if (!CARRY) {
            PC = addr;
            if (mode16) cycleCount++; // extra cycle when branch is taken in 16 bit mode
        }
    }
    
    private void BCS(int addr) {
        if (CARRY) {
            PC = addr;
            if (mode16) cycleCount++; // extra cycle when branch is taken in 16 bit mode
        }
    }
    
    private void BEQ(int addr) {
        if (ZERO) {
            PC = addr;
            if (mode16) cycleCount++; // extra cycle when branch is taken in 16 bit mode
        }
    }
    
    private void BMI(int addr) {
        if (NEGATIVE) {
            PC = addr;
            if (mode16) cycleCount++; // extra cycle when branch is taken in 16 bit mode
        }
    }
    
    private void BPL(int addr) {
        if (!NEGATIVE) {
            PC = addr;
            if (mode16) cycleCount++; // extra cycle when branch is taken in 16 bit mode
        }
    }
    
    private void BNE(int addr) {
        if (!ZERO) {
            PC = addr;
            if (mode16) cycleCount++; // extra cycle when branch is taken in 16 bit mode
        }
    }
    
    private void BVC(int addr) {
        if (!OVERFLOW) {
            PC = addr;
            if (mode16) cycleCount++; // extra cycle when branch is taken in 16 bit mode
        }
    }
    
    private void BVS(int addr) {
        if (OVERFLOW) {
            PC = addr;
            if (mode16) cycleCount++; // extra cycle when branch is taken in 16 bit mode
        }
    }
    
    private void BRA(int addr) {
        PC = addr;
        if (mode16) cycleCount++; // extra cycle in 16 bit mode
    }
    
    private void BRL(int addr) {
        // BRL always branches and, unlike BRA, adds nothing to cycleCount.
        PC = addr;
    }
    
    
    /**
     * Arithmetic operation instructions
     */
    private void ADC16(int value) {
        int result;
        // Decimal mode adds one BCD digit at a time and passes a carry to the next digit whenever
        // a digit goes past 9. For example, 0x0199 + 0x0001 with carry clear gives 0x0200 and
        // leaves CARRY clear; only the top digit can set CARRY.
        if (DECIMAL) {
            int A1,A2,A3,A4,V1,V2,V3,V4;
            A1 = (A & 0x0f);
            A2 = (A & 0x00f0);
            A3 = (A & 0x0f00);
            A4 = (A & 0xf000);
            V1 = (value & 0x000f);
            V2 = (value & 0x00f0);
            V3 = (value & 0x0f00);
            V4 = (value & 0xf000);
            A1 = A1 + V1 + (CARRY?1:0);
            if (A1 > 9) {
                A1 = A1 - 10;
                A1 = A1 & 0xF;
                A2 = A2 + 0x10;
            }
            A2 = A2 + V2;
            if (A2 > 0x90) {
                A2 = A2 - 0xA0;
                A2 = A2 & 0xF0;
                A3 = A3 + 0x100;
            }
            A3 += V3;
            if (A3 > 0x0900) {
                A3 = A3 - 0xA00;
                A3 = A3 & 0xF00;
                A4 = A4 + 0x1000;
            }
            A4 += V4;
            if (A4 > 0x9000) {
                A4 = A4 - 0xA000;
                A4 = A4 & 0xF000;
                CARRY = true;
            } else CARRY = false;
            result = A4 | A3 | A2 | A1;
        } else {
            // In binary mode CARRY is bit 16 of the unmasked sum. For example, 0xFFFF + 0x0001
            // gives 0x10000, so A = 0 with CARRY set.
            result = A + value + (CARRY?1:0);
            CARRY = result >= 0x10000;
        }
        // OVERFLOW means signed overflow: both operands have the same sign and the result's sign
        // differs. For example, 0x7FFF + 0x0001 = 0x8000 sets it.
        OVERFLOW = ((~(A ^ value) & (value ^ (result & 0xFFFF)) & 0x8000) != 0);
        A = result & 0xffff;
        ZERO = ((A & 0xFFFF) == 0);
        NEGATIVE = ((A & 0x8000) != 0);
    }

    private void ADC8(int value) {
        // value is used unmasked; in 8-bit mode decode reads only one byte, so it is already below
        // 0x100. The high byte of A is kept.
        int result;
        if (DECIMAL) {
            // Two BCD digits, as in ADC16. For example, 0x19 + 0x01 gives 0x20.
            int A1 = (A & 0x0f) + (value & 0x0f) + (CARRY?1:0);
            int A2 = (A & 0xf0);
            if (A1 > 9) {
                A1 = (A1 - 10) & 0xF;
                A2 = A2 + 0x10;
            }
            A2 = A2 + (value & 0xf0);
            if (A2 > 0x90) {
                A2 = (A2 - 0xA0) & 0xF0;
                CARRY = true;
            } else CARRY = false;
            result = A2 | A1;
        } else {
            result = (A & 0xFF) + value + (CARRY ? 1 : 0);
            CARRY = (result >= 0x100);
        }
        OVERFLOW = (((~((A & 0xFF) ^ value) & (value ^ (result&0xFF)) & 0x80) != 0));
        A = (A & ~0xFF) | result & 0xff;
        ZERO = ((A & 0xFF) == 0);
        NEGATIVE = ((A & 0x80) != 0);
    }

    private void SBC16(int value) {
        value &= 0xFFFF;
        int result;
        if (DECIMAL) {
            int A1,A2,A3,A4,V1,V2,V3,V4;
            A1 = (A & 0x0f);
            A2 = (A & 0x00f0);
            A3 = (A & 0x0f00);
            A4 = (A & 0xf000);
            V1 = (value & 0x000f);
            V2 = (value & 0x00f0);
            V3 = (value & 0x0f00);
            V4 = (value & 0xf000);
            A1 = A1 - (V1 + (CARRY?0:1));
            A2 = A2 - V2;
            A3 = A3 - V3;
            A4 = A4 - V4;
            if (A1 < 0) {
                A1 += 10;
                A1 = A1 & 0xF;
                A2 = A2 - 0x10;
            }
            if (A2 < 0) {
                A2 = A2 + 0xA0;
                A2 = A2 & 0xF0;
                A3 = A3 - 0x100;
            }
            if (A3 < 0) {
                A3 = A3 + 0xA00;
                A3 = A3 & 0xF00;
                A4 = A4 - 0x1000;
            }
            if (A4 < 0) {
                A4 = A4 + 0xA000;
                A4 = A4 & 0xF000;
                CARRY = false;
            } else CARRY = true;
            result = A4 | A3 | A2 | A1;
        } else {
            // This is subtraction with borrow: a clear CARRY takes 1 extra away, and CARRY ends
            // set when no borrow was needed. For example, A = 5, value 3 with CARRY set gives 2
            // with CARRY set; A = 3, value 5 gives -2, stored as 0xFFFE with CARRY clear.
            result = A - value + (CARRY ? 1 : 0) - 1;
            CARRY = (result >= 0);
            OVERFLOW = (((A ^ value) & (A ^ (result & 0xFFFF)) & 0x8000) != 0);
        }
        A = (result & 0xffff);
        ZERO = ((A & 0xFFFF) == 0);
        NEGATIVE = ((A & 0x8000) != 0);
    }

    private void SBC8(int value) {
        value = value & 0xFF;
        // The same rule applies to the low byte, and the high byte of A is kept.
        int result;
        if (DECIMAL) {
            // Two BCD digits, as in SBC16. For example, 0x10 - 0x01 gives 0x09.
            int A1 = (A & 0x0f) - ((value & 0x0f) + (CARRY?0:1));
            int A2 = (A & 0xf0) - (value & 0xf0);
            if (A1 < 0) {
                A1 = (A1 + 10) & 0xF;
                A2 = A2 - 0x10;
            }
            if (A2 < 0) {
                A2 = (A2 + 0xA0) & 0xF0;
                CARRY = false;
            } else CARRY = true;
            result = A2 | A1;
        } else {
            result = (A & 0xFF) - value + (CARRY ? 1 : 0) - 1;
            CARRY = (result >= 0);
            OVERFLOW = (((((A & 0xFF) ^ value) & (A ^ (result & 0xFF)) & 0x80) != 0));
        }
        A = (A & ~0xFF) | (result & 0xff);
        ZERO = ((A & 0xFF) == 0);
        NEGATIVE = ((A & 0x80) != 0);
    }
    
    /**
     * Register increment and decrement instructions
     */
    private void INA16() {
        A = (A + 1) & 0xffff;
        ZERO = ((A & 0xFFFF) == 0);
        NEGATIVE = ((A & 0x8000) != 0);
    }

    private void INA8() {
        // 8-bit increments wrap 0xFF to 0x00 and keep the high byte of A.
        A = (A & ~0xFF) | ((A + 1) & 0xff);
        ZERO = ((A & 0xFF) == 0);
        NEGATIVE = ((A & 0x80) != 0);
    }

    private void INX16()  {
        X = (X + 1) & 0xffff;
        ZERO = ((X & 0xFFFF) == 0);
        NEGATIVE = ((X & 0x8000) != 0);
    }

    private void INY16()  {
        Y = (Y + 1) & 0xffff;
        ZERO = ((Y & 0xFFFF) == 0);
        NEGATIVE = ((Y & 0x8000) != 0);
    }


    /**
     * The mask here clears X's high byte instead of keeping it.
     */
    private void INX8() {
        X = (X + 1) & 0xff;
        ZERO = (((X & 0xFF) == 0));
        NEGATIVE = (((X & 0x80) != 0));
    }

    
    private void INY8() {
        Y = (Y + 1) & 0xff;
        ZERO = (((Y & 0xFF) == 0));
        NEGATIVE = (((Y & 0x80) != 0));
    }

    private void DEA16() {
        A = (A - 1) & 0xffff;
        ZERO = (((A & 0xFFFF) == 0));
        NEGATIVE = (((A & 0x8000) != 0));
    }
    
    private void DEA8() {
        A = (A & ~0xFF) | ((A - 1) & 0xff);
        ZERO = (((A & 0xFF) == 0));
        NEGATIVE = (((A & 0x80) != 0));
    }

    
    private void DEX16() {
        X = (X - 1) & 0xffff;
        ZERO = (((X & 0xFFFF) == 0));
        NEGATIVE = (((X & 0x8000) != 0));
    }
    
    private void DEY16() {
        Y = (Y - 1) & 0xffff;
        ZERO = (((Y & 0xFFFF) == 0));
        NEGATIVE = (((Y & 0x8000) != 0));
    }

    
    private void DEX8() {
        X = (X - 1) & 0xff;
        ZERO = (((X & 0xFF) == 0));
        NEGATIVE = (((X & 0x80) != 0));
    }
    
    private void DEY8() {
        Y = (Y - 1) & 0xff;
        ZERO = (((Y & 0xFF) == 0));
        NEGATIVE = (((Y & 0x80) != 0));
    }

    /**
     * Increment instructions
     */
    private int INC16(int value) {
        // The memory forms return the new value for execute to write back. Only ZERO and NEGATIVE
        // change, and CARRY is untouched.
        value = value & 0xffff;
        value = value + 1;
        ZERO = (((value & 0xFFFF) == 0));
        NEGATIVE = (((value & 0x8000) != 0));
        return (value & 0xffff);
    }
    private int INC8(int value) {
        value = value & 0xff;
        value = value + 1;
        ZERO = (((value & 0xFF) == 0));
        NEGATIVE = (((value & 0x80) != 0));
        return (value & 0xff);
    }

    /**
     * Decrement instructions
     */
    private int DEC16(int value) {
        value = value & 0xffff;
        value = value - 1;
        ZERO = (((value & 0xFFFF) == 0));
        NEGATIVE = (((value & 0x8000) != 0));
        return (value & 0xffff);
    }
    
    private int DEC8(int value) {
        value = value & 0xff;
        value = value - 1;
        ZERO = (((value & 0xFF) == 0));
        NEGATIVE = (((value & 0x80) != 0));
        return (value & 0xff);
    }
        
    /*
     * Logic instructions
     */
    private void EOR16(int value) {
        A = A ^ (value & 0xffff);
        ZERO = (((A & 0xFFFF) == 0));
        NEGATIVE = (((A & 0x8000) != 0));
    }

    private void EOR8(int value) {
        int result = A ^ value;
        A = (A & ~0xFF) | result & 0xff;
        ZERO = (((A & 0xFF) == 0));
        NEGATIVE = (((A & 0x80) != 0));
    }

    private void AND16(int value) {
        A = A & (value & 0xffff);
        ZERO = (((A & 0xFFFF) == 0));
        NEGATIVE = (((A & 0x8000) != 0));
    }

    private void AND8(int value) {
        int result = A & value;
        A = (A & ~0xFF) | result & 0xff;
        ZERO = (((A & 0xFF) == 0));
        NEGATIVE = (((A & 0x80) != 0));
    }
    
    private void OR16(int value) {
        A = A | (value & 0xffff);
        ZERO = (((A & 0xFFFF) == 0));
        NEGATIVE = (((A & 0x8000) != 0));
    }
    
    private void OR8(int value) {
        int result = A | value;
        A = (A & ~0xFF) | result & 0xff;
        ZERO = (((A & 0xFF) == 0));
        NEGATIVE = (((A & 0x80) != 0));
    }     
    
    private int ASL16(int value) {
        value = value & 0xFFFF;
        // CARRY takes the top bit before the shift moves it out.
        CARRY = (value & 0x8000) != 0;
        value = value << 1;
        ZERO = (((value & 0xFFFF) == 0));
        NEGATIVE = (((value & 0x8000) != 0));
        return (value & 0xFFFF);
    }

    private int ASL8(int value) {
        value = value & 0xff;
        CARRY = (value & 0x80) != 0;
        value = value << 1;
        ZERO = (((value & 0xFF) == 0));
        NEGATIVE = (((value & 0x80) != 0));
        return (value & 0xff);
    }
    
    private void BIT8(int value) {
        value = value & 0xFF;
        int result = ((value & 0xFF) & (A & 0xFF));
        // NEGATIVE and OVERFLOW copy bits 7 and 6 of the operand itself, while ZERO comes from the
        // AND with A. A is not changed.
        OVERFLOW = (value & 0x40) != 0;
        NEGATIVE = (value & 0x80) != 0;
        ZERO = (result == 0);
    }
    
    private void BIT16(int value) {
        value = value & 0xFFFF;
        int result = ((value & 0xFFFF) & (A & 0xFFFF));
        OVERFLOW = (value & 0x4000) != 0;
        NEGATIVE = (value & 0x8000) != 0;
        ZERO = (result == 0);
    }
    
    private void CMP16(int value) {
        int result;
        // CARRY is set when A >= value as unsigned numbers, and nothing is stored. For example, A
        // = 0x0010 with value 0x0020 gives -0x10, so CARRY is clear and NEGATIVE is set from
        // 0xFFF0.
        result = A - value;
        CARRY = (result >= 0);
        ZERO = (((result & 0xFFFF) == 0));
        NEGATIVE = (((result & 0x8000) != 0));
    }
    private void CMP8(int value) {
        int result;
        result = (A & 0xFF)- (value & 0xff);
        CARRY = (result >= 0);
        ZERO = (((result & 0xFF) == 0));
        NEGATIVE = (((result & 0x80) != 0));
    }

    private void CPX16(int value) {
        int result;
        value = value & 0xffff;
        result = X - value;
        CARRY = (result >= 0);
        ZERO = (((result & 0xFFFF) == 0));
        NEGATIVE = (((result & 0x8000) != 0));
    }
    private void CPX8(int value) {
        int result;
        result = (X & 0xFF)- (value & 0xff);
        CARRY = (result >= 0);
        ZERO = (((result & 0xFF) == 0));
        NEGATIVE = (((result & 0x80) != 0));
    }

    private void CPY16(int value) {
        int result;
        result = Y - value;
        CARRY = (result >= 0);
        ZERO = (((result & 0xFFFF) == 0));
        NEGATIVE = (((result & 0x8000) != 0));
    }
    private void CPY8(int value) {
        int result;
        result = (Y & 0xFF)- (value & 0xff);
        CARRY = (result >= 0);
        ZERO = (((result & 0xFF) == 0));
        NEGATIVE = (((result & 0x80) != 0));
    }

    
    private int LSR16(int value) {
        value = value & 0xffff;
        // Bit 0 goes to CARRY. Because a zero enters at the top, NEGATIVE is never set.
        CARRY = ((value & 1) != 0);
        value = value >> 1;
        ZERO = (((value & 0xFFFF) == 0));
        NEGATIVE = (((value & 0x8000) != 0));
        return (value & 0xffff);
    }

    private int LSR8(int value) {
        value = value & 0xFF;
        CARRY = ((value & 1) != 0);
        value = value >> 1;
        ZERO = (((value & 0xFF) == 0));
        NEGATIVE = (((value & 0x80) != 0));
        return (value & 0xff);
    }

    /**
     * Rotate instructions
     */
    private int ROR16(int value) {
        value = value & 0xFFFF;
        // The old CARRY enters as bit 16 (bit 8 in ROR8), and the bit shifted out of bit 0 becomes
        // the new CARRY. For example, 8-bit 0x01 with CARRY set gives 0x80 with CARRY set.
        if (CARRY) value += 0x10000;
        CARRY = ((value & 1) != 0);
        value = value >> 1;
        ZERO = (((value & 0xFFFF) == 0));
        NEGATIVE = (((value & 0x8000) != 0));
        return (value & 0xFFFF);
    }

    private int ROR8(int value) {
        value = value & 0xFF;
        if (CARRY) value += 0x100;
        CARRY = ((value & 1) != 0);
        value = value >> 1;
        ZERO = (((value & 0xFF) == 0));
        NEGATIVE = (((value & 0x80) != 0));
        return (value & 0xff);
    }
    private int ROL16(int value) {
        value = value & 0xFFFF;
        value = value << 1;
        // The old CARRY fills bit 0, and bit 16 of the shifted value becomes the new CARRY.
        if (CARRY) value += 0x1;
        CARRY = ((value & 0x10000) != 0);
        ZERO = (((value & 0xFFFF) == 0));
        NEGATIVE = (((value & 0x8000) != 0));
        return (value & 0xFFFF);
    }

    private int ROL8(int value) {
        value = value & 0xFF;
        // For example, 8-bit 0x80 with CARRY clear gives 0x00 with both CARRY and ZERO set.
        value = value << 1;
        if (CARRY) value += 0x1;
        CARRY = ((value & 0x100) != 0);
        ZERO = (((value & 0xFF) == 0));
        NEGATIVE = (((value & 0x80) != 0));
        return (value & 0xff);
    }

    /**
     * LDx instructions
     */
    private void LDA16(int value) {
        A = value & 0xffff;
        ZERO = (A == 0);
        NEGATIVE = ((A & 0x8000) != 0);
    }
    
    private void LDX16(int value) {
        X = value & 0xffff;
        ZERO = ((X & 0xFFFF) == 0);
        NEGATIVE = ((X & 0x8000) != 0);
    }

    private void LDY16(int value) {
        Y = value & 0xffff;
        ZERO = ((Y & 0xFFFF) == 0);
        NEGATIVE = ((Y & 0x8000) != 0);
    }

    private void LDA8(int value) {
        // An 8-bit load replaces only the low byte of A and keeps the high byte; the flags come
        // from that byte.
        A = A & ~0xFF | (value & 0xff);
        ZERO = (A & 0xFF) == 0;
        NEGATIVE = (A & 0x80) != 0;
    }
    
    private void LDX8(int value) {
        X = X & ~0xFF | (value & 0xff);
        ZERO = (X & 0xFF) == 0;
        NEGATIVE = (X & 0x80) != 0;
    }


    private void LDY8(int value) {
        Y = Y & ~0xFF | (value & 0xff);
        ZERO = (Y & 0xFF) == 0;
        NEGATIVE = (Y & 0x80) != 0;
    }

    /**
     * STx instructions
     */
    private int STA16() {
        return A & 0xffff;
    }
    
    private int STX16() {
        return X & 0xffff;
    }

    private int STY16() {
        return Y & 0xffff;
    }
    
    private int STA8() {
        return A & 0xFF;
    }

    private int STX8() {
        return X & 0xFF;
    }

    private int STY8() {
        return Y & 0xFF;
    }
    
    private int STZ() {
        return 0;
    }
    
    /**
     * Test and set instructions.
     */
    private int TSB16(int value) {
        // ZERO is taken from the AND before A's bits are set in memory. Execute writes the
        // returned value back.
        ZERO = (value & A) == 0;
        value = value | A;
        return (value & 0xffff);
    }
    
    private int TSB8(int value) {
        ZERO = ((value & (A & 0xFF)) == 0);
        value = value | (A & 0xFF);
        return (value & 0xFF);
    }    
    
    private int TRB16(int value) {
        ZERO = (value & A) == 0;
        // Every bit set in A is cleared in the memory value, and ZERO again comes from the AND
        // done before.
        value = value & (~A);
        return (value & 0xffff);
    }
    
    private int TRB8(int value) {
        ZERO = ((value & (A & 0xFF)) == 0);
        value = value & (~(A & 0xFF));
        return (value & 0xFF);
    }    
    
    /**
     * Transfer instructions
     */
    private void TAX() {
        // In 16-bit index mode all of A is copied; otherwise only the low byte is copied and X
        // keeps its high byte.
        if (X16) {
            X = A;
            ZERO = (X & 0xFFFF) == 0;
            NEGATIVE = (X & 0x8000) != 0;
        } else {
            X = (X & ~0xFF) | (A & 0xff);
            ZERO = (X & 0xFF) == 0;
            NEGATIVE = (X & 0x80) != 0;
        }
    }
    
    private void TAY() {
        if (X16) {
            Y = A;
            ZERO = (Y & 0xFFFF) == 0;
            NEGATIVE = (Y & 0x8000) != 0;
        } else {
            Y = (Y & ~0xFF) | (A & 0xff);
            ZERO = (Y & 0xFF) == 0;
            NEGATIVE = (Y & 0x80) != 0;
        }
    }

    private void TXA() {
        if (mode16) {
            A = X;
            ZERO = (A & 0xFFFF) == 0;
            NEGATIVE = (A & 0x8000) != 0;
        } else {
            A = (A & ~0xFF) | (X & 0xff);
            ZERO = (A & 0xFF) == 0;
            NEGATIVE = (A & 0x80) != 0;
        }
    }

    private void TYA() {
        if (mode16) {
            A = Y;
            ZERO = (A & 0xFFFF) == 0;
            NEGATIVE = (A & 0x8000) != 0;
        } else {
            A = (A & ~0xFF) | (Y & 0xff);
            ZERO = (A & 0xFF) == 0;
            NEGATIVE = (A & 0x80) != 0;
        }
    }
     
    private void TSX() {
        if (X16) {
            X = S;
            ZERO = (X & 0xFFFF) == 0;
            NEGATIVE = (X & 0x8000) != 0;
        } else {
            X = (X & ~0xFF) | (S & 0xff);
            ZERO = (X & 0xFF) == 0;
            NEGATIVE = (X & 0x80) != 0;
        }
    }
    
    private void TXS() {
        // No flags change. In emulation mode the high byte of S is forced to 0x01 to keep the
        // stack in page 1.
        S = X;
        if (EMULATION) S = 0x100 | (S & 0xFF);
    }
    
    private void TYX() {
        if (X16) {
            X = Y;
            ZERO = (X & 0xFFFF) == 0;
            NEGATIVE = (X & 0x8000) != 0;
        } else {
            X = (X & ~0xFF) | (Y & 0xff);
            ZERO = (X & 0xFF) == 0;
            NEGATIVE = (X & 0x80) != 0;
        }
    }

    private void TXY() {
        if (X16) {
            Y = X;
            ZERO = (Y & 0xFFFF) == 0;
            NEGATIVE = (Y & 0x8000) != 0;
        } else {
            Y = (Y & ~0xFF) | (X & 0xff);
            ZERO = (Y & 0xFF) == 0;
            NEGATIVE = (Y & 0x80) != 0;
        }
    }
    
    private void TSC() {
        // TSC and TDC copy all 16 bits whatever the accumulator width, and they take the flags
        // from 16 bits.
        A = S;
        ZERO = (A & 0xFFFF) == 0;
        NEGATIVE = (A & 0x8000) != 0;
    }
    
    private void TCS() {
        S = A;
        if (EMULATION) S = 0x100 | (S & 0xFF);
    }
    
    private void TCD() {
        D = A;
        ZERO = ((D & 0xFFFF) == 0);
        NEGATIVE = ((D & 0x8000) != 0);
    }

    private void TDC() {
        A = D;
        ZERO = ((A & 0xFFFF) == 0);
        NEGATIVE = ((A & 0x8000) != 0);
    }

    private void XBA() {
        // This swaps the two bytes of A, and the flags come from the new low byte. For example,
        // 0x1234 becomes 0x3412, with ZERO and NEGATIVE taken from 0x12.
        int tmp = ((A >> 8) & 0xff);
        A = (A << 8) & 0xff00;
        A = A | tmp;
        ZERO = ((A & 0xFF) == 0);
        NEGATIVE = (A & 0x80) != 0;
    }
    
    private void XCE() {
        // CARRY and EMULATION are exchanged. Entering emulation mode forces 8-bit registers, moves
        // the stack into page 1 and clears the high bytes of X and Y.
        boolean tmp = CARRY;
        CARRY = EMULATION;
        EMULATION = tmp;
        if (EMULATION) {
            INDEXFLAG = true;
            MEMORYFLAG = true;
            S = 0x100 | (S & 0xFF);        
        }
        if (INDEXFLAG) {
            X = X & 0xFF;
            Y = Y & 0xFF;
        }
    }
    
    /**
     * COP causes a co-processor software interrupt
     */
    private void COP() {
        // In native mode the bank, the return address and P are pushed in that order, and RTI
        // pulls them in reverse. The return address is PC+1, which steps over the signature byte
        // after the opcode.
        updateP();
        if (!EMULATION) {
            PUSHB16(PBR);       // Get returning bank
            PUSHW16((PC + 1) & 0xffff);  // Increment past signature byte
            PUSHB16(P & 0xff);  // Get returning processor status
            PBR = 0;
        } else {
            PUSHW8((PC + 1) & 0xffff);
            PUSHB8(P & 0xff);
        }
        DECIMAL = false;    // Reset decimal mode
        IRQ = true;         // Disable IRQ
        // The new PC is the little-endian word at 0xFFE4 in native mode, where the handler runs
        // from bank zero, and at 0xFFF4 in emulation mode.
        int vector = EMULATION ? 0xFFF4 : 0xFFE4;
        PC = snes.memory.readByte(vector) & 0xFF | snes.memory.readByte(vector+1) << 8 & 0xff00;
    }
    
    /**
     * WAI left PC on its own opcode. An interrupt ends the wait, so it returns after the WAI.
     */
    private void endWait() {
        if (waitForInterrupt) {
            waitForInterrupt = false;
            PC = (PC + 1) & 0xFFFF;
        }
    }
    
    /**
     * Called when an NMI is triggered
     */
    public void NMI() {
        endWait();
        updateP();
        if (!EMULATION) {
            PUSHB16(PBR);       // Get returning bank
            // An NMI arrives between instructions, so the current PC is pushed unchanged, unlike
            // BRK and COP, which add 1.
            PUSHW16(PC);        // Get returning address
            PUSHB16(P & 0xff);  // Get returning processor status
            DECIMAL = false;    // Reset decimal mode
            IRQ = true;         // Disable IRQ
            PC = snes.memory.readByte(0xFFEA) & 0xFF | snes.memory.readByte(0xFFEB) << 8 & 0xff00;
            // Native-mode handlers run from bank zero.
            PBR = 0;
        } else {
            // Emulation mode pushes no program bank, so RTI in that mode pulls only P and PC.
            PUSHW8(PC);
            PUSHB8(P & 0xff);
            DECIMAL = false;    // Reset decimal mode
            IRQ = true;         // Disable IRQ
            PC = snes.memory.readByte(0xFFFA) & 0xFF | snes.memory.readByte(0xFFFB) << 8 & 0xff00;
        }
    }
    
    public void IRQ() {
        endWait();
        updateP();
        if (!EMULATION) {
            PUSHB16(PBR);       // Get returning bank
            PUSHW16(PC);        // Get returning address
            PUSHB16(P & 0xff);  // Get returning processor status
            DECIMAL = false;    // Reset decimal mode
            IRQ = true;         // Disable IRQ
            PC = snes.memory.readByte(0xFFEE) & 0xFF | snes.memory.readByte(0xFFEF) << 8 & 0xff00;
            PBR = 0;
        } else {
            PUSHW8(PC);
            PUSHB8(P & 0xff);
            DECIMAL = false;    // Reset decimal mode
            IRQ = true;         // Disable IRQ
            // In emulation mode BRK reads its handler address from this same word.
            PC = snes.memory.readByte(0xFFFE) & 0xFF | snes.memory.readByte(0xFFFF) << 8 & 0xff00;
        }
    }
    
    /**
     * BRK causes a software interrupt
     */
    public void BRK() {
        updateP();
        if (!EMULATION) {
            PUSHB16(PBR);       // Get returning bank
            PUSHW16((PC + 1) & 0xffff);  // Increment past BRK signature byte
            PUSHB16(P & 0xff);  // Get returning processor status
            DECIMAL = false;    // Reset decimal mode
            IRQ = true;         // Disable IRQ
            // Native BRK uses the word at 0xFFE6 and 0xFFE7 and clears the bank. In emulation mode
            // it shares 0xFFFE and 0xFFFF with IRQ.
            PC = snes.memory.readByte(0xFFE6) & 0xFF | snes.memory.readByte(0xFFE7) << 8 & 0xff00;
            PBR = 0;
        } else {
            PUSHW8((PC + 1) & 0xffff);
            PUSHB8(P & 0xff);
            DECIMAL = false;    // Reset decimal mode
            IRQ = true;         // Disable IRQ
            PC = snes.memory.readByte(0xFFFE) & 0xFF | snes.memory.readByte(0xFFFF) << 8 & 0xff00;        
        }
    }
    
    /**
     * The high byte of the word is stored at S and the low byte at S-1, then S moves down by two,
     * so the word sits little-endian at S+1. For example, S = 0x01FF and 0x1234 leave 0x34 at
     * 0x01FE, 0x12 at 0x01FF and S = 0x01FD. S wraps over all 16 bits, never within a page.
     */
    private void PUSHW16(int word) {
        int low = word & 0xFF;
        int high = (word >> 8) & 0xFF;
        snes.memory.writeByte((S-1)&0xffff,(byte)low);
        snes.memory.writeByte(S,(byte)high);
        S = (S - 2) & 0xffff;
    }

    /**
     * This is the emulation-mode word push. The memory layout is the same as PUSHW16, but each
     * step of S wraps within its page, so S = 0x0101 ends at 0x01FF rather than 0x00FF.
     */
    private void PUSHW8(int word) {
        int low = word & 0xFF;
        int high = (word >> 8) & 0xFF;
        S = (S & 0xff00) | ((S-1)&0xff);
        snes.memory.writeByte(S,(byte)low);
        snes.memory.writeByte((S+1)&0xffff,(byte)high);
        S = (S & 0xff00) | (S - 1) & 0xff;
    }
    
    /**
     * Push byte to stack 
     * @param b (some numbers this is 16 bits, 
     * so mask off the top byte to ensure just 8 bits
     */
    private void PUSHB16(int b) {
        b = b & 0xff;
        snes.memory.writeByte(S,(byte)b);
        S = (S - 1) & 0xffff;
    }

    /**
     * Push byte to stack 
     * @param b (some numbers this is 16 bits, 
     * so mask off the top byte to ensure just 8 bits
     */
    private void PUSHB8(int b) {
        b = b & 0xff;
        snes.memory.writeByte(S,(byte)b);
        // Only the low byte of S moves, so pushing at 0x0100 wraps S to 0x01FF within page 1.
        S = (S & 0xff00) | ((S - 1) & 0xff);
    }
    
    /**
     * Pull word from stack
     * @return 
     */
    private int PULLW16() {
        // The low byte is read from S+1 and the high byte from S+2, the layout PUSHW16 leaves. S
        // moves only after both reads.
        int low = snes.memory.readByte((S+1)&0xffff) & 0xff;
        int high = snes.memory.readByte((S+2)&0xffff) & 0xff;
 
        S = (S + 2) & 0xffff;
        return high << 8 | low ; 
    }
    
    /**
     * Pull byte from stack
     * @return 
     */
    private int PULLB16() {
        // S points at the next free slot, so it is incremented before the read.
        S = (S + 1) & 0xffff;
        return snes.memory.readByte(S) & 0xff;
    }

    /**
     * Pull word from stack, wrapping within the stack page
     * @return 
     */
    private int PULLW8() {
        // This matches PUSHW8. The low byte is at S+1 and the high byte at S+2, with the low byte
        // of S stepping within its page.
        S = (S & 0xff00) | ((S + 1) & 0xFF);
        int low = snes.memory.readByte(S) & 0xff;
        int high = snes.memory.readByte((S+1)&0xffff) & 0xff;
        S = (S & 0xff00) | ((S + 1) & 0xFF);
        return high << 8 | low; 
    }
    
    /**
     * Pull byte from stack, wrapping within the stack page
     * @return 
     */
    private int PULLB8() {
        S = (S & 0xff00) | ((S + 1) & 0xFF);
        return snes.memory.readByte(S) & 0xff;
    }
    
    /**
     * These deal with the Processor Status Flags P
     */    
    public void updateP() {
        // P is derived state. The booleans are what count, and P is only valid right after this
        // call, so anything that reads, pushes or edits P must call this first. EMULATION goes to
        // bit 8, outside the byte that gets pushed.
        P = 0;
        if (CARRY) P |= CARRYBIT;
        if (ZERO) P |= ZEROBIT;
        if (IRQ) P |= IRQBIT;
        if (DECIMAL) P |= DECIMALBIT;
        if (INDEXFLAG) P |= INDEXFLAGBIT;
        if (MEMORYFLAG) P |= MEMORYFLAGBIT;
        if (OVERFLOW) P |= OVERFLOWBIT;
        if (NEGATIVE) P |= NEGATIVEBIT;
        if (EMULATION) P |= EMULATIONBIT;
    }
    
    /**
     * This is the inverse of updateP. EMULATION is read back from bit 8, so a caller that loads a
     * byte into P must keep P's high byte from a fresh updateP, or emulation mode is lost.
     */
    public void updateFlagsFromP() {
        CARRY = (P & CARRYBIT) != 0;
        ZERO = (P & ZEROBIT) != 0;
        IRQ = (P & IRQBIT)!= 0;
        DECIMAL = (P & DECIMALBIT)!= 0;
        INDEXFLAG = (P & INDEXFLAGBIT)!= 0;
        MEMORYFLAG = (P & MEMORYFLAGBIT)!= 0;
        OVERFLOW = (P & OVERFLOWBIT) != 0;
        NEGATIVE = (P & NEGATIVEBIT) != 0;
        EMULATION = (P & EMULATIONBIT) != 0;
    }

    /**
     * This only prints the message, and the caller keeps running.
     */
    private void fault(String message) {
        System.out.println(message);
    }

    public void printState() {
    }

    public String dumpProcessorState() {
        return "";
    }

    public void loadProcessorState(String state) {
    }

    /**
     * These are the bit positions in P. The low eight bits form the byte that PHP and the
     * interrupts push; EMULATIONBIT at bit 8 exists only in this class's P.
     */
    static private final int CARRYBIT = 0x1;
    static private final int ZEROBIT = 0x2;
    static private final int IRQBIT = 0x4;
    static private final int DECIMALBIT = 0x8;
    static private final int INDEXFLAGBIT = 0x10;
    static private final int MEMORYFLAGBIT = 0x20;
    static private final int  OVERFLOWBIT = 0x40;
    static private final int NEGATIVEBIT = 0x80;
    static private final int EMULATIONBIT = 0x100;

    SNES snes;
    
    /**
     * addr, value and value2 carry decode's results into execute and are overwritten every
     * instruction. addr holds a full address, or a 16-bit target for branches and some jumps.
     */
    int addr;
    int value, value2;
    
    int opcode;
    
    boolean X16;             // true if 16 bit mode for index registers
    boolean mode16;          // true if 16 bit mode for memory/accumulator

    /**
     * Debugging info
     */
    String opcodeName;
    String operandName;
  
}
