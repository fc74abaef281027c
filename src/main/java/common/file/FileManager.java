/*
 * Builds timestamped file names and writes files under two roots: snapshots go into an EyeVideo
 * folder on shared external storage, and recordings into the app's own movies folder.
 */
package common.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Snapshots and recordings, named by device, channel and time. */
public class FileManager {
	private static String fileName(String recordName, int channel, String suffix) {
		// Local time down to the millisecond, so two files from one channel in the same second
		// still get different names, such as cam_CH2_<time>.jpg.
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		return recordName + "_CH" + channel + "_" + time + suffix;
	}

	/** Writes the frame as a JPEG file under the external storage. */
	public static File savePhoto(Bitmap bitmap, String recordName, int channel) {
		File dir = new File(Environment.getExternalStorageDirectory(), "EyeVideo");
		File file = new File(dir, fileName(recordName, channel, ".jpg"));
		// Created before the stream opens, since FileOutputStream fails when the folder is
		// missing.
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			return file;
		} catch (IOException e) {
			return null;
		}
	}

	/** Creates a new, empty .mp4 file in the app's storage for a recording. */
	public static File createVidoFile(Bitmap bitmap, String recordName, int channel, int type, Context context) {
		File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), fileName(recordName, channel, ".mp4"));
		try {
			file.getParentFile().mkdirs();
			// createNewFile returns false when the name already exists, and this method then
			// returns null.
			return file.createNewFile() ? file : null;
		} catch (IOException e) {
			return null;
		}
	}
}
