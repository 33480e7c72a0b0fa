/*
 * Keeps a per-app debug-log switch in a shared file under the external storage "elmetia"
 * directory, stored bit-inverted. loadConfig inverts the bytes back, reads an int count and that
 * many entries, and turns logging on if this package's entry has its flag set. If the package is
 * absent or the file is missing, saveConfig appends an entry for this app and rewrites the whole
 * file. Each entry is written as UTF package name, boolean flag, then UTF app name, and read back
 * in that order.
 */
package com.elmetia.storage;

import android.content.Context;
import android.os.Environment;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ConfigFile {

	/**
	 * Set only by loadConfig and never cleared in this class.
	 */
	public static boolean debugLogEnabled;

	public static void loadConfig(Context context) {
		if (SysUtils.isExternalStorageAvailabe(context)) {
			String path = Environment.getExternalStorageDirectory()
					+ "/elmetia";
			File pathFile = new File(path);
			if (!pathFile.exists()) {
				pathFile.mkdirs();
			}
			File cfgFile = new File(path + "");
			String packageName = SysUtils.getPacakgeName(context);

			try {
				boolean find = false;
				ArrayList<ConfigEntry> list = null;

				if (cfgFile.exists()) {
					InputStream fis = new FileInputStream(cfgFile);
					byte[] data = new byte[fis.available()];
					fis.read(data);
					fis.close();
					byte[] data2 = invertBytes(data);
					DataInputStream dis = new DataInputStream(
							new ByteArrayInputStream(data2));

					int count = dis.readInt();
					list = new ArrayList<ConfigEntry>();

					// Scanning stops at this app's entry, so later entries are not read. That
					// partial list goes unused, because nothing is saved once the entry is found.
					for (int i = 0; i < count; i++) {
						ConfigEntry e = new ConfigEntry();
						list.add(e);
						e.read(dis);
						if (packageName.equals(e.packageName)) {
							if (e.logEnabled) {
								debugLogEnabled = true;
								KTLog.setLogOn(true);
							}
							find = true;
							break;
						}
					}
				} else {
					find = false;
				}
				if (!find) {
					// list holds every entry read, or is null when the file is missing, so
					// existing entries are kept and this app's entry is added to them.
					saveConfig(context, list);
				}

			} catch (Exception e) {
				// Read, parse and write errors are only printed, so loadConfig itself never
				// throws.
				e.printStackTrace();
			}

		}
	}

	public static void saveConfig(Context context,
			ArrayList<ConfigEntry> list) throws IOException {
		if (SysUtils.isExternalStorageAvailabe(context)) {
			String path = Environment.getExternalStorageDirectory()
					+ "/elmetia";
			File pathFile = new File(path);
			if (!pathFile.exists()) {
				pathFile.mkdirs();
			}
			File cfgFile = new File(path + "");
			if (list == null) {
				list = new ArrayList<ConfigEntry>();
			}
			ConfigEntry e = new ConfigEntry();
			e.packageName = SysUtils.getPacakgeName(context);
			e.appName = SysUtils.getAppName(context);
			// The caller's list is appended to in place, and the new entry's logEnabled keeps its
			// default of false.
			list.add(e);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			int count = list.size();
			dos.writeInt(count);
			for (int i = 0; i < count; i++) {
				list.get(i).write(dos);
			}

			dos.close();
			byte[] data = bos.toByteArray();
			byte[] data2 = invertBytes(data);

			OutputStream fout = new FileOutputStream(cfgFile.getPath());
			fout.write(data2, 0, data2.length);
			fout.close();
		}
	}

	// 文件内容按位取反存储，读写共用
	public static byte[] invertBytes(byte[] data) {
		// Applies a bitwise NOT to each byte, so 0x00 becomes 0xFF and 0x0F becomes 0xF0. Applying
		// it twice returns the original input.
		int count = data.length;
		byte[] result = new byte[count];
		for (int i = 0; i < count; i++) {
			result[i] = (byte) (~((int) data[i]));
		}
		return result;
	}

	public static boolean isDebugLogEnabled() {
		return debugLogEnabled;
	}

	static class ConfigEntry {
		String packageName;
		String appName;
		boolean logEnabled;

		void write(DataOutputStream dos) throws IOException {
			// The field order here must match the order in read, or every later entry is misread.
			dos.writeUTF(packageName);
			dos.writeBoolean(logEnabled);
			dos.writeUTF(appName);
		}

		void read(DataInputStream dis) throws IOException {
			packageName = dis.readUTF();
			logEnabled = dis.readBoolean();
			appName = dis.readUTF();
		}
	}

}
