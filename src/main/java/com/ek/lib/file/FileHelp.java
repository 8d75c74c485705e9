/*
 * Copies files and packs a single file into a zip archive, both through one private byte-copy
 * loop. The helpers are static, while zipping goes through the instance that getInstance builds on
 * first use.
 */
package com.ek.lib.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileHelp {

	/**
	 * Stays null until the first getInstance call creates the one instance that later calls
	 * return.
	 */
	private static FileHelp s_instance = null;
	public static FileHelp getInstance()
	{
		if(s_instance == null){
			s_instance = new FileHelp();
		}
		return s_instance;
	}

	/**
	 * Writes a zip at zipPath that holds the one file at filePath.
	 */
	public void zipFileByFileItem(String zipPath, String filePath) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
		// The entry takes only the base name of filePath, so "/dumps/a.dmp" is stored as "a.dmp"
		// with no folders.
		out.putNextEntry(new ZipEntry(new File(filePath).getName()));
		// copy closes the input stream but leaves out open, so the entry can still be closed and
		// the archive finished afterwards.
		copy(new FileInputStream(filePath), out);
		out.closeEntry();
		out.close();
	}

	public static void copyFile(String from, String to) throws IOException {
		OutputStream out = new FileOutputStream(to);
		copy(new FileInputStream(from), out);
		out.close();
	}

	public static void deleteFile(String path) {
		new File(path).delete();
	}

	/**
	 * Reads 4096-byte chunks until read gives -1 and writes only the n bytes each read filled. It
	 * closes the input stream, but the output stays open for the caller to close.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		in.close();
	}
}
