/*
 * Holds the stream the processor's trace goes to, which main can set.
 */
package snes;

import java.io.PrintStream;

/**
 * The part of the front end that the processor uses: where printState() writes its trace.
 */
public class SNESGUI {

	PrintStream cputrace;
}
