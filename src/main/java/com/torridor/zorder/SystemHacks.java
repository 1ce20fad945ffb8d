/*
 * Changes and restores the current user's Windows cursor settings, and sets the desktop wallpaper,
 * through the registry and user32. ChangeMouseCursor first copies the String values under Control
 * Panel\Cursors to a backup key, then points every role marked true in mapCursorsInScope at one
 * cursor file. ResetMouseCursor writes the backed-up values back. Both end by calling
 * SystemParametersInfo and return its result.
 */
package com.torridor.zorder;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.win32.W32APIOptions;
import com.torridor.common.Utility;

import java.util.HashMap;
import java.util.Map;

public class SystemHacks {
	public static void main(String[] args) throws Exception {
	}
	
	private static final String strPathSystemRegistry = "Control Panel\\Cursors";
	private static final String strPathBackupRegistry = "SOFTWARE\\QA_Accelerators\\Cursors";
		
	/**
	 * Maps cursor roles under the registry key to whether ChangeMouseCursor replaces them; roles
	 * mapped to false, and roles not listed, keep their current file.
	 */
	private static final HashMap<String, Boolean> mapCursorsInScope = new HashMap<String, Boolean>() {
		{
			put("AppStarting", false);
			put("Arrow", true);
			put("Hand", true);
			put("Help", false);
			put("IBeam", true);
			put("NWPen",true);
			put("No", true);
			put("SizeAll", true);
			put("SizeNESW", false);
			put("SizeNS", false);
			put("SizeNWSE", false);
			put("SizeWE",	false);
			put("UpArrow", true);
			put("Wait", true);
			put("Crosshair", true);
		}};
	
	/**
	 * JNA binds these methods to the user32 library with the default Win32 options; the String
	 * overload passes a path as the third argument, the int overload passes a number.
	 */
	private interface User32 extends Library {  
		User32 INSTANCE = (User32) Native.loadLibrary("user32",User32.class,W32APIOptions.DEFAULT_OPTIONS);  
		boolean SystemParametersInfo (int one, int two, int three, int four);
		boolean SystemParametersInfo (int one, int two, String three, int four);		
	}
			
	/**
	 * Creates the backup key when it is absent, then copies each String value of the system key
	 * that the backup lacks, skipping values of other types. A value already in the backup is
	 * never overwritten, so a call made after a change keeps the earlier paths.
	 */
	private static boolean BackupMouseCursors() {		
		if(!Advapi32Util.registryKeyExists(WinReg.HKEY_CURRENT_USER, strPathBackupRegistry))
			Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, strPathBackupRegistry);
		
		Map<String,Object> mapRegistryBackup = Advapi32Util.registryGetValues(WinReg.HKEY_CURRENT_USER, strPathBackupRegistry);
		Map<String,Object> mapRegistrySystem = Advapi32Util.registryGetValues(WinReg.HKEY_CURRENT_USER, strPathSystemRegistry);
		
		for(String strKey:mapRegistrySystem.keySet()) {
			if(!mapRegistrySystem.get(strKey).getClass().getSimpleName().equals("String"))
				continue;
			
			String strValue = (String)mapRegistrySystem.get(strKey);
			if(!mapRegistryBackup.containsKey(strKey)) {
				Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, strPathBackupRegistry, strKey, strValue);	
		    }
		}
		return true;
	}
			
	public static boolean ChangeMouseCursor(String strPathToCursorFile) { 
		strPathToCursorFile = Utility.GetResourcePath(strPathToCursorFile);
		// An empty resolved path stops the method before any registry change.
		if(strPathToCursorFile.isEmpty()) {
			System.out.println("SystemHacks.ChangeMouseCursor() -- Abort due to invalid cursor file path");
			return false;
		}
		
		// The backup runs before any write, so the paths replaced below can be restored.
		BackupMouseCursors();		
		for(String strKey:mapCursorsInScope.keySet()) {
			if(!mapCursorsInScope.get(strKey)) continue;
			Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, strPathSystemRegistry, strKey, strPathToCursorFile);
			System.out.println("SYSTEM KEY UPDATED: " + strKey + ":" + strPathToCursorFile);
		}
		
		boolean boolStatus = User32.INSTANCE.SystemParametersInfo(0x0057, 0, 0, 0);
		return boolStatus;
	}
	
	public static boolean ResetMouseCursor() { 
		// Backing up first saves any role not yet in the backup, so that role is written back with
		// its current value.
		BackupMouseCursors();
		
		Map<String,Object> mapRegistryBackup = Advapi32Util.registryGetValues(WinReg.HKEY_CURRENT_USER, strPathBackupRegistry);
		Map<String,Object> mapRegistrySystem = Advapi32Util.registryGetValues(WinReg.HKEY_CURRENT_USER, strPathSystemRegistry);
		
		for(String strKey:mapRegistrySystem.keySet()) {
			if(!mapRegistrySystem.get(strKey).getClass().getSimpleName().equals("String"))
				continue;
			
			// A role missing from the backup is set to an empty string.
			String strValue = (mapRegistryBackup.containsKey(strKey))?(String)mapRegistryBackup.get(strKey):"";			
			Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, strPathSystemRegistry, strKey, strValue);
			System.out.println("SYSTEM KEY RESTORED: " + strKey + ":" + strValue);
		}
		
		boolean boolStatus = User32.INSTANCE.SystemParametersInfo(0x0057, 0, 0, 0);
		return boolStatus;
	}
		
	public static boolean SetWallpaper(String strPathToImageFile) { 
		strPathToImageFile = Utility.GetResourcePath(strPathToImageFile);
		// The resolved path is passed as the String argument, and user32's result is returned.
		boolean boolStatus = User32.INSTANCE.SystemParametersInfo(0x0014, 0, strPathToImageFile, 0x0001);
		return boolStatus;
	}
}
