// Stand-in for the Huawei HMS framework's CreateFileUtil: a File object for a path, its folders created.
package com.huawei.hms.framework.common;

import java.io.File;

public class CreateFileUtil {
	public static File newFile(String path) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		return file;
	}
}
