/*
 * Packs the files that Utilities.getFilesInDir returns for a folder into one zip archive. Each
 * entry is named by the file name alone, and files ending in ".zip" are skipped. An IOException
 * stops the zipping and is only logged.
 */
package com.aldedor.valterex.triprecorder;

import com.aldedor.valterex.common.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PTZipper {
	public static void zipFolder(String srcFolder, String destZipFile) {
		ArrayList<File> filesInDir = Utilities.getFilesInDir(srcFolder);
		// The streams are closed however the zipping ends.
		try (FileOutputStream fileWriter = new FileOutputStream(destZipFile);
			 ZipOutputStream zip = new ZipOutputStream(fileWriter)) {

			byte[] buffer = new byte[1024];

			for (File file : filesInDir) {

				// Skipping ".zip" files keeps the archive from including itself when it is written
				// inside the source folder.
				if (file.getName().endsWith(".zip")) {
					continue;
				}

				try (FileInputStream fis = new FileInputStream(file)) {

					zip.putNextEntry(new ZipEntry(file.getName()));

					int length;

					// read returns -1 at end of file, which ends the loop.
					while ((length = fis.read(buffer)) > 0) {
						zip.write(buffer, 0, length);
					}

					zip.closeEntry();
				}
			}
		} catch (IOException ioe) {
			Utilities.print("Error creating zip file: " + destZipFile);
		}
	}
}
