/*
 * Static file helpers for writing content, checking existence with a simple wildcard, and
 * deleting; each one logs its exceptions through RUMLog instead of throwing.
 */
package com.calvodex.appmanager.rum.server.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class FileUtil {

	public static void writeToFile(String filePath, String content, StandardOpenOption operation) {
		try {
			// Null content does nothing; a missing file is created, parent directories first, so
			// that options such as APPEND, which do not create files, still work.
			if (content != null) {
				File fileToWrite = new File(filePath);
				if(fileToWrite.exists() == false) {
					fileToWrite.getAbsoluteFile().getParentFile().mkdirs();
					fileToWrite.createNewFile();
				}
				// Encodes with the platform default charset.
				Files.write(Paths.get(filePath), content.getBytes(), operation);
			}
		} catch (Exception e) {
			RUMLog.log("STDOUT", " FileUtil :: writeToFile() :: Exception while appending the content to the file :: " + filePath + " :: Message :: "
					+ e.getMessage());
			RUMLog.log("STDERR", LogConstants.getStackTrace(e));
		}
	}
	
	public static boolean doesFileExist(String filepath)
	{
		File f = new File(filepath);
		boolean result=false;
		// Only the file-name text before the first "*" is used, and it matches anywhere in a name:
		// "logs/app*.txt" matches "myapp.log". A missing directory makes listFiles return null,
		// giving false.
		if(filepath.indexOf("*")>=0)
		{
			filepath = f.getName();
			String firstpart = filepath.substring(0, filepath.indexOf("*"));
			String dir = f.getParent();
			File directory = new File(dir);
			File[] files = directory.listFiles();
			if(files!=null)
			{
				for (int i=0; i<files.length; i++) {
					if (files[i].getName().indexOf(firstpart)>= 0) {
						result=true;
						break;
					}
				}   
			}
		}
		else
		{
			if(f.exists())
				result=true;
		}
		return result;
	}
	
	public static void deleteFile(String filepath) {
		try {
			// A missing file is not an error here; a non-empty directory raises an IOException and
			// is logged under the permissions message.
			Files.deleteIfExists(Paths.get(filepath));
		} catch (NoSuchFileException e) {
			RUMLog.log("STDOUT", " FileUtil :: deleteFile() :: No such file/directory exists :: "+filepath);
			RUMLog.log("STDERR", LogConstants.getStackTrace(e));
		} catch (IOException e) {
			RUMLog.log("STDOUT", " FileUtil :: deleteFile() :: Invalid permissions to delete file :: "+filepath);
			RUMLog.log("STDERR", LogConstants.getStackTrace(e));
		} catch (Exception e) {
			RUMLog.log("STDOUT", " FileUtil :: deleteFile() :: Exception deleting the file :: "+filepath);
			RUMLog.log("STDERR", LogConstants.getStackTrace(e));
		}
	}
	
}
