/*
 * Reads and writes files under a private root folder and reports free space on external storage.
 * The constructor calls prepareRootDir, which builds rootPath from the app's files directory plus
 * a remotely configured folder name. It sets mounted only when external storage is mounted and
 * that folder exists or can be created; otherwise it registers a media-mounted receiver. The
 * public file operations, apart from resolvePath and saveBitmap, check mounted first and return a
 * fixed fallback when it is false. Relative names go through resolvePath, and I/O errors are
 * printed and turned into false, null or "0" results instead of being thrown.
 */
package com.pririvia.io.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;

import com.pririvia.sdk.resources.RemoteConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileStorage {

	/**
	 * Absolute root path, assigned only in prepareRootDir when external storage reports mounted,
	 * so otherwise it stays null.
	 */
	private String rootPath;
	boolean mounted;
	private BroadcastReceiver mediaReceiver;

	public static void initialize(Context ctx) {

	}

	private void registerMediaReceiver(Context ctx) {
		mediaReceiver = new MediaMountedReceiver(this);
		final IntentFilter intentFilter = new IntentFilter("android.intent.action.MEDIA_MOUNTED");
		ctx.registerReceiver(mediaReceiver, intentFilter);
	}

	private void unregisterMediaReceiver(Context ctx) {
		ctx.unregisterReceiver(mediaReceiver);
	}

	/**
	 * The media receiver is registered only when the root could not be prepared here.
	 */
	public FileStorage(Context ctx) {
		mounted = prepareRootDir(ctx);
		if (!mounted) {
			registerMediaReceiver(ctx);
		}
	}

	public boolean writeBytes(String filePath, byte[] bytes, boolean append) {
		boolean success = false;

		if (this.mounted) {
			try {

				filePath = resolvePath(filePath);

				File file = new File(filePath);
				FileOutputStream fos = new FileOutputStream(file, append);

				// Write the buffer to file
				try {
					fos.write(bytes);
				} finally {
					fos.close();
				}
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return success;
	}

	public boolean writeText(String filePath, String text, boolean append) {
		boolean success = false;

		if (this.mounted) {
			try {

				filePath = resolvePath(filePath);

				File file = new File(filePath);
				FileOutputStream fos = new FileOutputStream(file, append);

				// Write the text to file
				PrintWriter writer = new PrintWriter(fos);
				// println appends the line separator, so each call adds exactly one line.
				writer.println(text);

				writer.flush();
				// PrintWriter does not throw on write failure but records it, so success is
				// decided by checkError after the flush.
				boolean failed = writer.checkError();
				fos.close();
				success = !failed;
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		return success;
	}

	/**
	 * Returns -1 unless external storage is mounted for writing; the figure describes the external
	 * storage volume.
	 */
	public static long getAvailableBytes() {

		long result = -1;
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		}

		if (!mExternalStorageAvailable || !mExternalStorageWriteable) {
			return result;
		}

		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		// The cast widens before multiplying: 4096-byte blocks times 1,000,000 free blocks is
		// 4,096,000,000, past the int maximum of 2,147,483,647.
		result = (long) stat.getBlockSize() * stat.getAvailableBlocks();

		return result;
	}

	public String[] listFiles(String[] searchTerms) {
		String result[] = null;

		if (!this.mounted) {
			return result;
		}

		// Get directory contents according to the filter if applicable
		File rootDir = new File(rootPath);
		// A name passes if it contains any term; a null or empty array lists every entry, and
		// File.list gives null if the root is not a readable directory.
		if (searchTerms != null && searchTerms.length > 0) {
			result = rootDir.list(new NameContainsFilter(searchTerms));
		} else {
			result = rootDir.list();
		}

		return result;
	}

	public boolean zipFiles(String[] fileNames, String outputFile) {
		boolean result = false;
		ZipOutputStream out = null;
		BufferedInputStream origin = null;
		
		if (this.mounted) {
			try {
				
				FileOutputStream dest = new FileOutputStream(
						 resolvePath(outputFile));
				out = new ZipOutputStream(new BufferedOutputStream(
						dest));
				byte data[] = new byte[1024];

				for (String fileName : fileNames) {
					// Names without a slash are taken relative to the root; names with one are
					// used as given paths.
					if (!fileName.contains("/")) {
						fileName = resolvePath(fileName);
					}
					FileInputStream fi = new FileInputStream(fileName);
					origin = new BufferedInputStream(fi, 1024);
					// Only the part after the last slash is kept, so "logs/a.txt" becomes "a.txt";
					// two inputs with the same base name make putNextEntry throw, and the method
					// returns false.
					ZipEntry entry = new ZipEntry(fileName.substring(fileName
							.lastIndexOf("/") + 1));
					out.putNextEntry(entry);
					int count;
					while ((count = origin.read(data, 0, 1024)) != -1) {
						out.write(data, 0, count);
					}
					origin.close();
				}
				
				// Closing finishes the archive; the second close in the finally block has no
				// effect on an already closed stream.
				out.close();

				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				closeQuietly(origin);
				closeQuietly(out);
			}
		}
		
		return result;
	}
	
	public String checksum(String filePath) {
		String result = null;

		if (!this.mounted) {
			return result;
		}

		InputStream is = null;
		long sum = 0;

		try {

			is = new BufferedInputStream(new FileInputStream(
					resolvePath(filePath)));


			CRC32 crc = new CRC32();
			// Bytes are fed one at a time; the buffered stream keeps each read from going to the
			// file.
			int value = is.read();
			while (value != -1) {
			    crc.update(value);
			    value = is.read();
			}
			sum = crc.getValue();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(is);
		}

		// On any failure sum is still 0, giving "0"; the hex has no leading zeros, e.g. 0x00ABCDEF
		// gives "abcdef".
		result = Long.toHexString(sum);
		return result;
	}

	public boolean exists(String filePath, boolean absolutePath) {
		boolean result = false;
		if (!this.mounted) {
			return result;
		}

		if (!absolutePath) {
			filePath = resolvePath(filePath);
		}

		File file = new File(filePath);
		result = file.exists();

		return result;
	}

	boolean prepareRootDir(Context ctx) {
		/* Checks if external storage is available for read and write */
		String state = Environment.getExternalStorageState();
		boolean root = false;
		if (Environment.MEDIA_MOUNTED.equals(state)) {

			// The folder name comes from the root_path config key, default "Roadbook", under the
			// internal files directory.
			rootPath = ctx.getFilesDir().getAbsolutePath() + "/" + RemoteConfig.getString("root_path", "Roadbook", ctx);
			File rootDir = new File(rootPath);
			// A plain file already at rootPath makes mkdirs fail, so the result is false.
			if (!(rootDir.exists() && rootDir.isDirectory())) {
				if (rootDir.mkdirs()) {
					root = true;
				}
			} else {
				root = true;
			}

		}

		return root;
	}

	/**
	 * The caller owns the returned stream and must close it; null means unmounted, missing or
	 * unopenable.
	 */
	public InputStream openInputStream(String filePath, boolean absolutePath) {
		InputStream result = null;

		if (!this.mounted) {
			return result;
		}

		// exists resolves the path itself from the flag; it is resolved again here only to open
		// it.
		if (exists(filePath, absolutePath)) {
			if (!absolutePath) {
				filePath = resolvePath(filePath);
			}

			try {
				File file = new File(filePath);
				result = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * filePath is used as given, without resolvePath or a mounted check; PNG is lossless, so the
	 * quality 90 has no effect.
	 */
	public boolean saveBitmap(String filePath, Bitmap bmp) {
		boolean result = false;

		try {
			FileOutputStream out = new FileOutputStream(new File(filePath));
			boolean compressed;
			try {
				compressed = bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
			} finally {
				out.close();
			}
			result = compressed;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public boolean deleteFile(String filePath) {
		// True when unmounted or when the file is already absent; only a failed delete yields
		// false.
		boolean result = true;

		if (!this.mounted) {
			return result;
		}

		File toBeDeleted = new File(resolvePath(filePath));
		if (toBeDeleted.exists()) {
			if (!toBeDeleted.delete()) {
				result = false;
			}
		}

		return result;
	}

	public String resolvePath(String filePath) {
		// Joins with a slash, e.g. "a.txt" becomes rootPath + "/a.txt"; a null rootPath makes the
		// StringBuilder constructor throw, so the root must be prepared first.
		return new StringBuilder(rootPath).append("/").append(filePath)
				.toString();
	}

	public long fileLength(String filePath) {
		long result = 0;

		if (!this.mounted) {
			return result;
		}

		File file = new File(resolvePath(filePath));

		// File.length returns 0 for a missing file, the same as for an empty one.
		result = file.length();

		return result;
	}

	/**
	 * Used in finally blocks: it skips null, and an IOException from close is printed, not thrown,
	 * so it cannot replace the method's result.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
