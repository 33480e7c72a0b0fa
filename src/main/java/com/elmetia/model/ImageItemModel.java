package com.elmetia.model;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.lanvotec.config.Identifiable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class ImageItemModel implements Identifiable, Labeled, JsonModel, Cloneable {
	public String path;// 图片路径，可能是draft cache的位置
	public String origId;// 图片的id
	public String url;// Web路径
	public Uri uri;
	public Bitmap bitmap;
	public byte[] data;
	public boolean needBackupPath;// path是否需要备份到draft cache
	
	@Override
	public Object clone() {
		return copy();
	}

	/**
	 * Does nothing unless needBackupPath is set, path is non-empty, external storage is mounted
	 * and the image decodes. On success, path points to a new JPEG cache file under elmetia/draft/
	 * and needBackupPath is cleared, so a repeat call returns at once. Being synchronized, two
	 * calls on the same item cannot both write a copy.
	 */
	public synchronized void compressToCache() throws IOException {
		if (!needBackupPath) {
			return;
		}
		if (TextUtils.isEmpty(path)) {
			return;
		}
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return;
		}
		Bitmap bm = null;
		bm = BitmapUtil.optimizeBitmap(path, 1440, 1440);

		if (null == bm) {
			return;
		}

		// This local shadows the field. The field keeps the source path until the file is fully
		// written and closed.
		String path = Environment.getExternalStorageDirectory() + "/elmetia/draft/";

		File draftFile = new File(path);
		if (!draftFile.exists()) {
			if (!draftFile.mkdirs())
				return;
		}
		path += System.currentTimeMillis() + ".cache";

		FileOutputStream fos = new FileOutputStream(path);
		bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		fos.flush();
		fos.close();

		this.path = path;
		this.needBackupPath = false;
	}

	@Override
	public void fromJSON(JSONObject jo, String raw) {
		// Reads only the raw string and ignores jo. A null raw leaves every field unchanged.
		// Missing keys become "" or false, and parse errors are only logged.
		if (null != raw) {
			try {
				JSONObject json = new JSONObject(raw);
				url = json.optString("url");
				path = json.optString("path");
				origId = json.optString("origId");
				needBackupPath = json.optBoolean("needBackupPath");
			} catch (Exception e) {
				KTLog.d("KTImage", "", e);
			}
		}
	}
	
	@Override
	public String getId() {
		return origId;
	}

	/**
	 * The copy shares the same uri, bitmap and data objects with this item.
	 */
	public ImageItemModel copy() {
		ImageItemModel model = new ImageItemModel();
		model.origId = this.origId;
		model.path = this.path;
		model.url = this.url;
		model.uri = this.uri;
		model.bitmap = this.bitmap;
		model.data = this.data;
		model.needBackupPath = this.needBackupPath;
		return model;
	}
	
	@Override
	public String getLabel() {
		// Writes the same four keys that fromJSON reads, so fromJSON(null, getLabel()) restores
		// them. Returns null if building the JSON fails.
		String string = null;
		try {
			JSONObject o = new JSONObject();
			o.put("path", this.path);
			o.put("origId", this.origId);
			o.put("url", this.url);
			o.put("needBackupPath", this.needBackupPath);
			string = o.toString();
		} catch (Exception e) {
			KTLog.d("KTImage", "", e);
		}
		return string;
	}

}
