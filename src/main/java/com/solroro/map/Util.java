/*
 * Reads a whole file into a byte array, returning an empty array on any failure such as a missing
 * path.
 */
package com.solroro.map;

import java.io.File;
import java.nio.file.Files;

public class Util {
	/** The bytes of the file at path; none when it can't be read. */
	public static byte[] decodeBitmap(String path) {
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch (Exception e) {
			return new byte[0];
		}
	}
}
