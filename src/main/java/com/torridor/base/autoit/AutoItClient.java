package com.torridor.base.autoit;

import autoitx4java.AutoItX;

import com.torridor.common.Utility;

import java.io.File;

public class AutoItClient extends AutoItX {

	static {
		try {
			String strJVMBitVersion = System.getProperty("sun.arch.data.model");
			// Any value of sun.arch.data.model other than "32" selects the x64 DLL. A missing
			// property makes equals throw; that is caught below, and a warning names the exception.
			String strPathToJacobDLL = Utility.GetResourcePath(
					strJVMBitVersion.equals("32") ? "/dlls/jacob-1.18-x86.dll"
					: "/dlls/jacob-1.18-x64.dll");
			System.setProperty("jacob.dll.path", new File(strPathToJacobDLL)
					.getAbsolutePath());
			System.out.println("INFO: Loaded AutoIt (jacob) DLLs");
		} catch (Exception e) {
			System.out.println("WARNING: Issue with loading AutoIt (jacob) DLLs: " + e); 
		}
	}

	public int ufxRun(String strPathToExecutable) {
		return super.run(strPathToExecutable, "", 1);
	}
}
