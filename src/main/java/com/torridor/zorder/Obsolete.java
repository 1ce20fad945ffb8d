/*
 * Two static helpers: one lists the process IDs for a Windows image name by parsing tasklist
 * output, the other turns a thread's stack into text.
 */
package com.torridor.zorder;

import com.torridor.common.Utility;

import java.util.Stack;

public class Obsolete {	
	
	public static Stack<String> ListProcessIDsByName(String strProcessName) {
		Stack<String> objStack = new Stack<String>();
		String strCMDOutput = Utility.RunShellCommandAndGetOutput("tasklist /fi \"imagename eq " + strProcessName + "\" /FO LIST");
		String strPID = "";
		int nIndex = 1;
		// Asks for match 1, 2, and so on, and stops at the first empty result, so the last ID
		// found ends up on top of the stack.
		while(true) {
			strPID = Utility.RegExpExtract(strCMDOutput, "PID:[^0-9]*([0-9]*)", 1, nIndex);
			if(strPID.isEmpty()) break;
				
			objStack.push(strPID);
			nIndex++;
		}
		return objStack;
	}
	
	public static String GetStackTrace(Thread objThread)
	{
		String strReturnValue = "";
		// A null thread means the calling thread; each frame goes on its own line ending in CRLF.
		for(StackTraceElement eleStackTrace:((objThread == null)?Thread.currentThread():objThread).getStackTrace()) {
			strReturnValue += eleStackTrace.toString() + "\r\n";
		}		
		return strReturnValue;
	}
}
