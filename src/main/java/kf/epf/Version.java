/*
 * Holds the program version in a static field that defaults to "unknown" and can be replaced by
 * the first line of a version file. Messages that carry a version copy this field when they are
 * constructed, so the file must be loaded before they are built.
 */
package kf.epf;

import java.io.File;
import java.io.IOException;
import java.util.List;

import kf.util.FileUtil;

import org.apache.log4j.Logger;

public class Version {
	
	public static final String UNKNOWN = "unknown";
	
	public static String VERSION = UNKNOWN;
	
	private static final Logger logger = Logger.getLogger(Version.class);
	
	public static void loadVersionFile(String path) {
		
		if(path == null) {
			VERSION = UNKNOWN;
			return;
		}
		
		final File file = new File(path);
		if(!file.exists()) {
			VERSION = UNKNOWN;
			return;
		}
		
		try {
			final List<String> lines = FileUtil.readLines(file);
			if(lines.isEmpty()) VERSION = UNKNOWN;
			else {
				VERSION = lines.get(0);  // first line only
				logger.info("version file loaded : " + VERSION);
			}
		}
		catch(IOException e) {
			logger.warn("version file read failed : " + file.getAbsolutePath());
			VERSION = UNKNOWN;
		}
		
	}

}
