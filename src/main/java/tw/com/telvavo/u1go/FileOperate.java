package tw.com.telvavo.u1go;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers on String paths. Failures are logged, not thrown.
 */
public class FileOperate {

	/**
	 * Copies one file, replacing dst.
	 */
	public static void copyFile(String src, String dst) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			copy(in, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies what is left of in to out; neither is closed.
	 */
	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	/**
	 * Deletes everything inside dir, keeping dir itself.
	 */
	public static void delAllFile(String dir) {
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				delFolder(file.getPath());
			} else {
				file.delete();
			}
		}
	}

	/**
	 * Copies the contents of folder src into dst, creating dst if needed.
	 */
	public static void copyFolder(String src, String dst) {
		new File(dst).mkdirs();
		File[] files = new File(src).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			File target = new File(dst, file.getName());
			if (file.isDirectory()) {
				copyFolder(file.getPath(), target.getPath());
			} else {
				copyFile(file.getPath(), target.getPath());
			}
		}
	}

	/**
	 * Deletes dir and everything in it.
	 */
	public static void delFolder(String dir) {
		delAllFile(dir);
		new File(dir).delete();
	}
}
