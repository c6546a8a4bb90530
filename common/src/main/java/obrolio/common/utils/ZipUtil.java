/*
 * Writes a file or a folder tree into a zip archive. Each public method opens the output stream,
 * passes it to the private recursive zipFile, and closes it. Entry names join an optional prefix
 * and the folder names with backslashes.
 */
package obrolio.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 将文件或文件夹压缩为zip格式
 */
public class ZipUtil {

	public static void main(String[] args) throws Exception {
		File inFile = new File("C:\\oss\\lua-5.2.0");
		File outFile = new File("C:\\test.zip");
		zipFolder(inFile, outFile, "ver");
	}

	/**
	 * Only the folder's contents are added, so its own name is left out of entry names. If folder
	 * is not a directory, the archive is written with no entries.
	 */
	public static void zipFolder(File folder, File outFile, String dir) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outFile));
		if (folder.isDirectory()) {
			File[] files = folder.listFiles();
			for (File file : files) {
				zipFile(file, zos, dir);
			}
		}
		zos.close();
	}

	/**
	 * 要压缩的文件或者文件夹，压缩包名字，目录
	 *
	 * @param inFile
	 * @param outFile
	 * @param dir
	 * @throws IOException
	 */
	public static void zipFile(File inFile, File outFile, String dir) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outFile));
		zipFile(inFile, zos, dir);
		zos.close();
	}

	/**
	 * 要压缩的文件，压缩包名字
	 *
	 * @param inFile
	 * @param outFile
	 * @throws IOException
	 */
	public static void zipFile(File inFile, File outFile) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outFile));
		zipFile(inFile, zos, null);
		zos.close();
	}

	/**
	 * With dir "ver" and folder "src" holding "a.lua", the entry is "ver\src\a.lua". With dir null
	 * it is "src\a.lua". An empty folder adds no entry.
	 */
	private static void zipFile(File inFile, ZipOutputStream zos, String dir) throws IOException {
		if (inFile.isDirectory()) {
			File[] files = inFile.listFiles();
			for (File file : files) {
				if (dir != null) {
					zipFile(file, zos, dir + "\\" + inFile.getName());
				} else {
					zipFile(file, zos, inFile.getName());
				}
			}
		} else {
			String entryName = null;
			if (dir != null) {
				entryName = dir + "\\" + inFile.getName();
			} else {
				entryName = inFile.getName();
			}
			ZipEntry entry = new ZipEntry(entryName);
			zos.putNextEntry(entry);
			InputStream is = new FileInputStream(inFile);
			int len = 0;
			// read() returns one byte as 0–255, or -1 at the end. putNextEntry and close finish
			// each entry, so none is closed here.
			while ((len = is.read()) != -1) {
				zos.write(len);
			}
			is.close();
		}
	}
}
