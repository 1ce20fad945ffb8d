/*
 * Captures the start of standard error while still echoing it. The constructor replaces System.err
 * with a stream that keeps the first BUFFER_SIZE bytes in a char buffer and forwards each byte to
 * the stream saved when the class loaded. StartSniffing empties the buffer, GetConsoleLogSystemErr
 * reads it, and StopSniffing puts the saved stream back.
 */
package com.torridor.zorder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class OutputConsoleHack {
	private final static int BUFFER_SIZE = 100;
	private final static PrintStream printStreamStandardErrorConsole = System.err;
	int nIndexCharArrayErrorConsole = 0;
	char[] charArrayErrorConsole = new char[BUFFER_SIZE];
	
	public OutputConsoleHack() {
		
		System.setErr(new PrintStream(new OutputStream() {
		    public void write(int b) throws IOException {
		        // Bytes past the 100th are still echoed but not kept.
		        if(nIndexCharArrayErrorConsole<BUFFER_SIZE) charArrayErrorConsole[nIndexCharArrayErrorConsole++] = (char) b;
		        printStreamStandardErrorConsole.print((char) b);
		    }
		}));
	}
	
	public void StartSniffing() {
		nIndexCharArrayErrorConsole = 0;
		charArrayErrorConsole = null;
		charArrayErrorConsole = new char[BUFFER_SIZE];
	}
	
	public void StopSniffing() {
		System.setErr(printStreamStandardErrorConsole);
	}
	
	public String GetConsoleLogSystemErr() {
		// All 100 slots are returned, so slots never written appear as NUL characters.
		return String.valueOf(charArrayErrorConsole);
	}

	public String GetConsoleLogSystemOut() {
		return "TODO: not implemented";
	}

	public String GetConsoleLogSystemAll() {
		return "TODO: not implemented";
	}	
}
