package tw.com.telvavo.u1go;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zip archive helpers for the card backups.
 */
public class ZipUtils {

	/**
	 * The names of the archive's entries.
	 */
	public static ArrayList<String> getEntriesNames(File zipFile) throws ZipException, IOException {
		ArrayList<String> names = new ArrayList<String>();
		ZipFile zf = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				names.add(entries.nextElement().getName());
			}
		} finally {
			zf.close();
		}
		return names;
	}

	/**
	 * Unpacks every entry of the archive into folderPath, creating folders as needed.
	 */
	public static void upZipFile(File zipFile, String folderPath) throws ZipException, IOException {
		File folder = new File(folderPath);
		folder.mkdirs();
		ZipFile zf = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				InputStream in = zf.getInputStream(entry);
				OutputStream out = new FileOutputStream(target);
				try {
					FileOperate.copy(in, out);
				} finally {
					in.close();
					out.close();
				}
			}
		} finally {
			zf.close();
		}
	}

	/**
	 * Writes each file of the list into zipFile as an entry at the archive's root, under its name.
	 */
	public static void zipFiles(ArrayList<File> resFileList, File zipFile) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			for (File file : resFileList) {
				if (!file.isFile()) {
					continue;
				}
				zos.putNextEntry(new ZipEntry(file.getName()));
				InputStream in = new FileInputStream(file);
				try {
					FileOperate.copy(in, zos);
				} finally {
					in.close();
				}
				zos.closeEntry();
			}
		} finally {
			zos.close();
		}
	}
}
