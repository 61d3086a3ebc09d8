/*
 * Unpacks the bundled default.zip asset into the app's "default" directory, checks the extracted
 * files against a file list, and offers general zip extraction helpers. checkSkin decides when to
 * extract again: on every debug build, when the app version differs from the stored skin version,
 * when the stored action differs, or when checkFiles finds a listed file missing. The extraction
 * routines resolve each entry path canonically through isInsideDir and skip entries that fall
 * outside the target directory. If the asset fails to unzip, an alert is shown whose handler
 * finishes the main activity.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.huawei.hms.framework.common.CreateFileUtil;
import com.mivenex.Activity.MainActivity;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class UtilsZip {

	/**
	 * A 64 KiB buffer is used by checkFiles and both unZip methods; unzip(String,String) uses its
	 * own 8 KiB buffer.
	 */
	static final int BUFFER_SIZE = 65536;
	//=====检*查*文*件*压*缩*数*据*=====
	static public int checkSkin(Context context) {
		if (Distribute.getAppVersion().contains("debug")) return expDefFile(context, "default");
		if (!Distribute.getAppVersion().equals(UtilsVar.cfgSkin())) {
			// expDefFile returns 0 on every path, so the skin version is stored after each
			// attempt.
			int ret = expDefFile(context, "default");
			if (0 == ret) UtilsVar.setCfgSkin(Distribute.getAppVersion());
			return ret;
		//重*新*释*放*界*面*解*压*文*件*
		} else if (!UtilsVar.expSkin().equals(Distribute.getAppAction())) {
			expDefFile(context, "default");
			UtilsVar.setExpSkin(Distribute.getAppAction());
		//检*查*界*面*解*压*文*件*
		} else {
			String def_path = UtilsFile.getPath("default");
			// A result of 0 means every listed file exists, and nothing is extracted.
			if (0 == checkFiles(def_path, def_path + "filelist.log")) return 0;
			expDefFile(context, "default");
		}
		return 0;
	}

	/**
	 * unZip appends entry names to this resolved path without adding a separator.
	 */
	protected static int expDefFile(Context context, String path) {
		path = UtilsFile.getPath(path);
		AssetManager am = context.getResources().getAssets();
		InputStream is;
		try {
			is = am.open("default.zip");
			// An unzip failure shows the alert, while an IOException from opening the asset is
			// only logged; either way the method returns 0.
			if (!unZip(is, path)) UtilsDialog.showAlert("lang.common.alert.unzip", finish_handler);
			is.close();
		} catch (IOException e) {
			Log.e("lzhAssetsUtil", "default.zip");
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Built during class initialisation, so it binds to the looper of the thread that first
	 * initialises UtilsZip.
	 */
	static Handler finish_handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			MainActivity._mainActivity.finish();
			return true;
		}
	});

	protected static int checkFiles(String path, String filelist) {
		int result = 0;
		int length = 0;
		byte[] buffer = new byte[BUFFER_SIZE];
		try {
			//取*出*目*录*文*件*
			String filename = "";
			FileInputStream fis = new FileInputStream(filelist);
			// Only the bytes from the first read are kept; the data from the second read is not
			// appended to filename.
			if (-1 != (result = fis.read(buffer, length, BUFFER_SIZE))) {
				filename += new String(buffer, 0, result);
				fis.read(buffer, length, BUFFER_SIZE);
			}
			fis.close();
			// An empty list counts as a failure, so checkSkin extracts again.
			if (filename.isEmpty()) return -1;
			//检*查*目*录*文*件*
			String[] files = filename.split("\n");
			for(int i = 0; i < files.length; i++) {
				if (files[i].isEmpty() || files[i].equals(".") || files[i].equals("..")) continue;
				if (!((new File(path + files[i])).exists())) return -1;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	static public boolean unZip(InputStream is, String unzipDir) {
		try {
			ZipInputStream zipInputStream = new ZipInputStream(is);
			ZipEntry zipEntry = null;
			// An empty unzipDir makes the current directory the containment base.
			File baseDir = new File(unzipDir.isEmpty() ? "." : unzipDir);
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				if (!isInsideDir(baseDir, new File(unzipDir + zipEntry.getName()))) {
					zipInputStream.closeEntry();
					continue;
				}
				if (zipEntry.isDirectory()) {
					File dir = new File(unzipDir + zipEntry.getName());
					if (!dir.exists()) dir.mkdirs();
				} else {
					String filename = zipEntry.getName();
					// Creates each parent prefix before a '/', so "a/b/c.txt" creates "a" and then
					// "a/b". A '/' at index 0 ends the loop at once.
					for (int pos = filename.indexOf('/'); pos > 0; pos = filename.indexOf('/', pos + 1)) {
						File dir = new File(unzipDir + filename.substring(0, pos));
						if (!dir.exists()) dir.mkdirs();
					}
					String outPathString = unzipDir + zipEntry.getName();
					try {
						FileOutputStream fileOutputStream = new FileOutputStream(outPathString);
						byte[] buffer = new byte[BUFFER_SIZE];
						int readLen = 0;
						// read returns -1 at the end of the current entry, not the whole stream.
						while ((readLen = zipInputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
							fileOutputStream.write(buffer, 0, readLen);
						}
						fileOutputStream.close();
					} catch (Exception e) {
						// A failure writing one entry fails the extraction.
						System.out.println("there is a problem");
						return false;
					}
				}
				zipInputStream.closeEntry();
			} // end of while ((zipEntry = zipInputStream.getNextEntry()) != null)
			return true;
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return false;
	}

	static public boolean unZip(File zipFile,String descDir) {
		long startTime = System.currentTimeMillis();
		boolean flag = false;

		// A missing archive throws instead of returning false; later exceptions yield false.
		if (!zipFile.exists()) {
			throw new RuntimeException(zipFile.getPath() + "所指文件不存在");
		}
		ZipFile zip = null;
		try {
			zip = new ZipFile(zipFile);
			Enumeration<?> enumeration = zip.entries();
			ZipEntry entry = null;
			while (enumeration.hasMoreElements()) {
				entry = (ZipEntry) enumeration.nextElement();
				System.out.println("解压" + entry.getName());
				if (!isInsideDir(new File(descDir + "/"), new File(descDir + "/" + entry.getName()))) {
					continue;
				}
				//如果是文件夹，就创建个文件夹
				if (entry.isDirectory()) {
					String dirPath = descDir + "/" + entry.getName();
					File dir = new File(dirPath);
					dir.mkdirs();
				} else {
					//如果是文件，就先创建一个文件，然后用io流把内容copy过去
					File targetFile = new File(descDir + "/" + entry.getName());
					//保证这个文件的父文件夹必须要存在
					if(!targetFile.getParentFile().exists()){
						targetFile.getParentFile().mkdirs();
					}
					// Any parent directory was created first, because createNewFile fails without
					// one.
					targetFile.createNewFile();
					//将压缩文件内容写入到这个文件中
					InputStream is = zip.getInputStream(entry);
					FileOutputStream fos = new FileOutputStream(targetFile);
					int len;
					byte[] buf = new byte[BUFFER_SIZE];
					while ((len = is.read(buf)) != -1) {
						fos.write(buf, 0, len);
					}
					fos.close();
					is.close();
				}
			}
			long endTime = System.currentTimeMillis();
			System.out.println("解压完成，耗时：" + (endTime - startTime) + " ms");
			// The method reports success only after every entry has been processed without an
			// exception.
			flag = true;
		} catch (Exception e) {
			flag = false;
		} finally {
			// The archive is closed in finally, whether extraction succeeded or failed.
			if(zip != null){
				try {
					zip.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return flag;
	}

	public static int checkSkin(TreeNode _app_cfg) {
		// Returns 0 without looking at the configuration tree.
		return 0;
	}

	/**
	 * Canonical paths resolve ".." and links, so dir "/d" with target "/d/../x" gives "/x", which
	 * does not start with "/d/", and the result is false. The second check accepts the directory
	 * itself. An IOException returns false, so the entry is skipped.
	 */
	private static boolean isInsideDir(File dir, File target) {
		try {
			String base = dir.getCanonicalPath();
			String path = target.getCanonicalPath();
			if (!base.endsWith(File.separator)) base += File.separator;
			return path.startsWith(base) || (path + File.separator).equals(base);
		} catch (IOException e) {
			return false;
		}
	}

	public static int unzip(String destFile, String srcFile) {

		try {
			ZipFile zipFile = new ZipFile(srcFile);

			Enumeration<?> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				if (!isInsideDir(new File(destFile + "/"), new File(destFile + "/" + entry.getName()))) {
					continue;
				}

				InputStream stream = zipFile.getInputStream(entry);
				File file = CreateFileUtil.newFile(destFile + "/" + entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();

				FileOutputStream output = new FileOutputStream(file);
				byte[] buffer = new byte[1024 * 8];
				int len = 0;
				while ((len = stream.read(buffer, 0, buffer.length)) != -1) {
					output.write(buffer, 0, len);
				}
				output.close();
				stream.close();
			}
			zipFile.close();
		} catch (IOException e) {

		}
		// Returns 0 on every path; an IOException ends extraction early without being reported.
		return 0;
	}
}
