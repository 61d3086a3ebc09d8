/*
 * Checks the three extract calls of UtilsZip on archives built at run time in a temporary folder.
 * Files land under the target directory with their subdirectories, and an entry whose name climbs
 * out with "../" is not written. Missing or broken archives give the results asserted at the end.
 */
package com.mivenex.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;

// unZip(InputStream, dir), unZip(File, dir) and unzip(dest, src) extract and skip entries outside the target.
@RunWith(RobolectricTestRunner.class)
public class UtilsZipTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// entries: name, text, name, text, ..; a name ending in "/" is a directory entry
	File zip(String file, String... entries) throws Exception {
		// The archive sits in the temp root, so "../evil.txt" unpacked into a subfolder would land
		// there as evil.txt, which assertExtracted checks for.
		File f = new File(tmp.getRoot(), file);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
			// Arguments are read in pairs, name then content; a directory entry gets empty
			// content.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return f;
	}

	void assertExtracted(File dir) throws Exception {
		assertEquals("A", Files.readString(new File(dir, "a.txt").toPath()));
		assertEquals("B", Files.readString(new File(dir, "d/b.txt").toPath()));
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
	}

	@Test
	public void extractsAndSkipsEntriesOutsideTarget() throws Exception {
		File withDirs = zip("dirs.zip", "d/", "", "d/b.txt", "B", "a.txt", "A", "../evil.txt", "E");
		File out1 = tmp.newFolder("o1");
		try (InputStream is = new FileInputStream(withDirs)) {
			// The stream form is given the target with a trailing "/"; the File form and unzip
			// below take it without one.
			assertTrue(UtilsZip.unZip(is, out1.getPath() + "/"));
		}
		assertExtracted(out1);
		File out2 = tmp.newFolder("o2");
		assertTrue(UtilsZip.unZip(withDirs, out2.getPath()));
		assertExtracted(out2);
		File out3 = tmp.newFolder("o3");
		// unzip takes the destination first and the archive second, and returns 0 here.
		assertEquals(0, UtilsZip.unzip(out3.getPath(), withDirs.getPath()));
		assertExtracted(out3);
	}

	// nested entries without directory entries; missing or broken archives
	@Test
	public void nestedEntriesAndBadArchives() throws Exception {
		// Only the file entry exists, with no x/ or x/y/ entries, so each call must create the
		// parent directories itself.
		File nested = zip("nested.zip", "x/y/z.txt", "Z");
		File out1 = tmp.newFolder("n1");
		try (InputStream is = new FileInputStream(nested)) {
			assertTrue(UtilsZip.unZip(is, out1.getPath() + "/"));
		}
		assertTrue(new File(out1, "x/y/z.txt").exists());
		File out2 = tmp.newFolder("n2");
		assertTrue(UtilsZip.unZip(nested, out2.getPath()));
		assertTrue(new File(out2, "x/y/z.txt").exists());
		File out3 = tmp.newFolder("n3");
		assertEquals(0, UtilsZip.unzip(out3.getPath(), nested.getPath()));
		assertTrue(new File(out3, "x/y/z.txt").exists());

		File missing = new File(tmp.getRoot(), "missing.zip");
		// A missing archive makes unZip(File) throw a RuntimeException, while unzip returns 0 for
		// the same file.
		assertThrows(RuntimeException.class, () -> UtilsZip.unZip(missing, out2.getPath()));
		assertEquals(0, UtilsZip.unzip(out2.getPath(), missing.getPath()));
		File broken = new File(tmp.getRoot(), "broken.zip");
		Files.writeString(broken.toPath(), "not a zip");
		assertFalse(UtilsZip.unZip(broken, out2.getPath()));
	}
}
