/*
 * Reads a whole file as UTF-8 text; the \A delimiter makes it one token, and an empty file throws
 * NoSuchElementException.
 */
package com.telnetro.utils;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

public class FileUtils {

	public static String getStringFromFile(File file) throws IOException {
		Scanner scanner = new Scanner(file, "UTF-8");
		try {
			return scanner.useDelimiter("\\A").next();
		} finally {
			scanner.close();
		}
	}
}
