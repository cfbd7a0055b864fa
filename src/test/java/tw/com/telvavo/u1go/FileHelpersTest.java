package tw.com.telvavo.u1go;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The file steps of the card backup/import and coupon favourite jobs. */
public class FileHelpersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void zipRoundTripKeepsNamesAndBytes() throws Exception {
		File xml = write(tmp.newFolder("files"), "MobileCard_2014_01_01.xml", "<rows/>");
		File pic = write(tmp.newFolder("MobileCardData"), "front.jpg", "JPEGDATA");
		File zip = new File(tmp.getRoot(), "MobileCard_2014_01_01.zip");
		ArrayList<File> list = new ArrayList<File>(Arrays.asList(xml, pic));
		ZipUtils.zipFiles(list, zip);

		assertEquals(Arrays.asList("MobileCard_2014_01_01.xml", "front.jpg"), ZipUtils.getEntriesNames(zip));
		File out = new File(tmp.getRoot(), "MobileCard_2014_01_01");
		ZipUtils.upZipFile(zip, out.getPath());
		assertEquals("<rows/>", new String(Files.readAllBytes(new File(out, xml.getName()).toPath()), "UTF-8"));
		assertArrayEquals("JPEGDATA".getBytes("UTF-8"), Files.readAllBytes(new File(out, "front.jpg").toPath()));
	}

	@Test
	public void copyAndDeleteFolders() throws Exception {
		File src = tmp.newFolder("src");
		write(src, "a.jpg", "A");
		File sub = new File(src, "sub");
		sub.mkdir();
		write(sub, "b.jpg", "B");
		File dst = new File(tmp.getRoot(), "dst");

		FileOperate.copyFolder(src.getPath(), dst.getPath());
		assertEquals("B", new String(Files.readAllBytes(new File(dst, "sub/b.jpg").toPath()), "UTF-8"));
		FileOperate.copyFile(new File(src, "a.jpg").getPath(), new File(dst, "c.jpg").getPath());
		assertEquals("A", new String(Files.readAllBytes(new File(dst, "c.jpg").toPath()), "UTF-8"));

		FileOperate.delAllFile(dst.getPath());
		assertTrue(dst.isDirectory());
		assertEquals(0, dst.list().length);
		FileOperate.delFolder(src.getPath());
		assertFalse(src.exists());
	}
}
