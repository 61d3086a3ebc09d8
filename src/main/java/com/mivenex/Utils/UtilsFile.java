package com.mivenex.Utils;

import java.io.File;

public class UtilsFile {
	// App storage folder <files>/<name>/, created when missing; ends with a separator
	public static String getPath(String name) {
		File dir = new File(MyApplication.getInstance().getFilesDir(), name);
		// mkdirs does nothing when the folder already exists.
		dir.mkdirs();
		// Ends with the separator so file names can be appended, e.g. getPath("cfg") +
		// "widget12.xml".
		return dir.getPath() + File.separator;
	}
}
