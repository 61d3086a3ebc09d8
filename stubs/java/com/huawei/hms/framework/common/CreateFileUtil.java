// Stand-in for the Huawei HMS framework's CreateFileUtil: a File object for a path.
package com.huawei.hms.framework.common;

import java.io.File;

public class CreateFileUtil {
	public static File newFile(String path) {
		return new File(path);
	}
}
