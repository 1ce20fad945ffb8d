/*
 * Reads, replaces and appends whole text files as UTF-8, each path first given this platform's
 * separators.
 */
package com.torridor.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * Reads and writes whole text files.
 */
public class FileOp {

	public static String getContents(String strPath) throws IOException {
		return new String(Files.readAllBytes(new File(Utility.FormatFilePath(strPath)).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Replaces any existing content.
	 */
	public static void setContents(String strPath, String strText) throws IOException {
		Files.write(new File(Utility.FormatFilePath(strPath)).toPath(), strText.getBytes(StandardCharsets.UTF_8));
	}

	// Creates the file when missing and puts the text on a line of its own
	public static void appendContents(String strPath, String strText) throws IOException {
		File objFile = new File(Utility.FormatFilePath(strPath));
		// The current content is read only to see whether it already ends with a line break.
		String strContent = objFile.exists() ? getContents(strPath) : "";
		// Content "a" without a trailing break plus "b" gives "a", separator, "b", separator; an
		// empty file gets no leading separator.
		String strLine = (strContent.isEmpty() || strContent.endsWith("\n") ? "" : System.lineSeparator()) + strText + System.lineSeparator();
		Files.write(objFile.toPath(), strLine.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}
}
