package com.torridor.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared helpers of the library: paths and files, regular expressions, shell commands and
 * processes, console output, ports, a timer and unique test names.
 */
public class Utility {
	private static final boolean bWindows = System.getProperty("os.name").toLowerCase().startsWith("windows");
	private static long lTimerStartInMillis = System.currentTimeMillis();
	private static String strLastUniqueIdentifier = "";
	private static final ThreadLocal<String> objTestIdentifier = new ThreadLocal<String>();

	/**
	 * The absolute path of a classpath resource that is a file; else of the path as a file,
	 * relative to the working directory; else "".
	 */
	public static String GetResourcePath(String strPath) {
		URL objResource = Utility.class.getResource(strPath.replace('\\', '/'));
		try {
			if (objResource != null && objResource.getProtocol().equals("file") && new File(objResource.toURI()).isFile())
				return new File(objResource.toURI()).getAbsolutePath();
		} catch (Exception e) {
			System.out.println("Utility.GetResourcePath() -- " + e.getMessage());
		}
		File objFile = new File(FormatFilePath(strPath));
		return objFile.isFile() ? objFile.getAbsolutePath() : "";
	}

	// Both / and \ become the separator of this platform
	public static String FormatFilePath(String strPath) {
		return strPath.replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}

	public static boolean IsFileOrFolderExist(String strPath) {
		return new File(FormatFilePath(strPath)).exists();
	}

	/**
	 * Creates the folder with any missing parents. With bEmptyExistingFolder an existing folder is
	 * emptied first.
	 */
	public static boolean CreateFolder(String strPath, boolean bEmptyExistingFolder) {
		File objFolder = new File(FormatFilePath(strPath));
		if (bEmptyExistingFolder && objFolder.isDirectory())
			DeleteContents(objFolder);
		return objFolder.mkdirs() || objFolder.isDirectory();
	}

	private static void DeleteContents(File objFolder) {
		for (File objFile : objFolder.listFiles()) {
			if (objFile.isDirectory())
				DeleteContents(objFile);
			objFile.delete();
		}
	}

	// Overwrites the destination
	public static void CopyFile(String strPathFrom, String strPathTo) {
		try {
			Files.copy(new File(FormatFilePath(strPathFrom)).toPath(), new File(FormatFilePath(strPathTo)).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new RuntimeException("Utility.CopyFile() -- unable to copy " + strPathFrom + " to " + strPathTo, e);
		}
	}

	/**
	 * Of the first match, the last capturing group, or the whole match when the pattern has no
	 * group. "" when nothing matches.
	 */
	public static String RegExpExtract(String strText, String strRegExp) {
		return RegExpExtract(strText, strRegExp, Pattern.compile(strRegExp).matcher("").groupCount(), 1);
	}

	public static String RegExpExtract(String strText, String strRegExp, int nGroup) {
		return RegExpExtract(strText, strRegExp, nGroup, 1);
	}

	/**
	 * The group nGroup of the nMatch-th match, counted from 1; "" when there is no such match or
	 * group.
	 */
	public static String RegExpExtract(String strText, String strRegExp, int nGroup, int nMatch) {
		Matcher objMatcher = Pattern.compile(strRegExp).matcher(strText);
		for (int nIndex = 1; objMatcher.find(); nIndex++) {
			if (nIndex == nMatch) {
				if (nGroup > objMatcher.groupCount() || objMatcher.group(nGroup) == null)
					return "";
				return objMatcher.group(nGroup);
			}
		}
		return "";
	}

	public static String GetStackTrace(Throwable objThrowable) {
		StringWriter objWriter = new StringWriter();
		objThrowable.printStackTrace(new PrintWriter(objWriter));
		return objWriter.toString();
	}

	/**
	 * Runs the line through the shell of the platform and returns what it printed on standard
	 * output; "" when it cannot be run.
	 */
	public static String RunShellCommandAndGetOutput(String strCommand) {
		try {
			ProcessBuilder objBuilder = bWindows ? new ProcessBuilder("cmd", "/c", strCommand) : new ProcessBuilder("sh", "-c", strCommand);
			objBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);
			Process objProcess = objBuilder.start();
			InputStream objOutput = objProcess.getInputStream();
			StringBuilder objText = new StringBuilder();
			byte[] arrBuffer = new byte[4096];
			for (int nRead; (nRead = objOutput.read(arrBuffer)) != -1;)
				objText.append(new String(arrBuffer, 0, nRead, Charset.defaultCharset()));
			objProcess.waitFor();
			return objText.toString();
		} catch (Exception e) {
			return "";
		}
	}

	// Processes by the name of their executable
	public static boolean IsProcessAlive(String strProcessName) {
		if (bWindows)
			return RunShellCommandAndGetOutput("tasklist /fi \"imagename eq " + strProcessName + "\" /FO LIST").contains("PID:");
		return !RunShellCommandAndGetOutput("pgrep -x '" + strProcessName + "'").trim().isEmpty();
	}

	public static void KillProcessByName(String strProcessName) {
		RunShellCommandAndGetOutput(bWindows ? "taskkill /f /im \"" + strProcessName + "\"" : "pkill -x '" + strProcessName + "'");
	}

	public static void Output(String strText) {
		System.out.println(strText);
	}

	public static int GetNextFreePort() throws IOException {
		try (ServerSocket objSocket = new ServerSocket(0)) {
			return objSocket.getLocalPort();
		}
	}

	public static void TimerReset() {
		lTimerStartInMillis = System.currentTimeMillis();
	}

	// Milliseconds since TimerReset()
	public static long TimerGetElapsedTime() {
		return System.currentTimeMillis() - lTimerStartInMillis;
	}

	/**
	 * One identifier per test thread: the first call on a thread makes it (date and time to the
	 * millisecond, never the same as another thread's), later calls on that thread return it.
	 */
	public static synchronized String GetUniqueTestNameIdentifier() {
		if (objTestIdentifier.get() != null)
			return objTestIdentifier.get();
		String strIdentifier;
		do {
			strIdentifier = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
		} while (strIdentifier.equals(strLastUniqueIdentifier));
		strLastUniqueIdentifier = strIdentifier;
		objTestIdentifier.set(strIdentifier);
		return strIdentifier;
	}
}
