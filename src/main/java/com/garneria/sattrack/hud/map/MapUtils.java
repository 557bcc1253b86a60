/*
 * Static map helper that turns a zip file path into a File.
 */
package com.garneria.sattrack.hud.map;

import java.io.File;

public class MapUtils {
	
	public static void unzipMap(String zipFilePath) {
		File destDir = new File(zipFilePath);
	}

}
