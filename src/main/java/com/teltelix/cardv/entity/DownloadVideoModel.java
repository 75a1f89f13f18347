/*
 * Pairs a file name with a time string and keeps a list of these pairs in one serialized file
 * named by Const.DownloadVideoDat, read and written through Utils. Each static method reads the
 * whole list first. storeVideoModel appends and rewrites the file, modelByPath looks one entry up
 * by name, and deleteModelByPath removes one matching entry and rewrites the file.
 */
package com.teltelix.cardv.entity;

import com.teltelix.cardv.utils.Const;
import com.teltelix.cardv.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class DownloadVideoModel implements Serializable {

	private static final long serialVersionUID = 1L;
	private String fileNameString;
	private String fileTimeString;

	public String getFileNameString() {
		return fileNameString;
	}

	public void setFileNameString(String fileNameString) {
		this.fileNameString = fileNameString;
	}

	public String getFileTimeString() {
		return fileTimeString;
	}

	public void setFileTimeString(String fileTimeString) {
		this.fileTimeString = fileTimeString;
	}

	public DownloadVideoModel(String fileNameString, String fileTimeString) {
		this.fileNameString = fileNameString;
		this.fileTimeString = fileTimeString;
	}

	public static void storeVideoModel(String filePath, String time) {

		DownloadVideoModel model = new DownloadVideoModel(filePath, time);
		ArrayList<DownloadVideoModel> muArrayList = (ArrayList<DownloadVideoModel>) Utils
				.readObjectFromFile(Const.DownloadVideoDat);
		// A null result starts a new list, so the first store creates the file's contents.
		if (muArrayList == null) {
			muArrayList = new ArrayList<DownloadVideoModel>();
		}

		// Duplicates are not checked: storing the same path twice keeps both entries, and the
		// lookups stop at the earlier one.
		muArrayList.add(model);

		Utils.writeObjectToFile(muArrayList, Const.DownloadVideoDat);

	}

	public static DownloadVideoModel modelByPath(String filePath) {
		DownloadVideoModel value = null;
		// A null path returns null without reading the file.
		if (filePath == null) {
			return value;
		}

		ArrayList<DownloadVideoModel> muArrayList = (ArrayList<DownloadVideoModel>) Utils
				.readObjectFromFile(Const.DownloadVideoDat);

		if (muArrayList != null) {
			Iterator<DownloadVideoModel> iterator = muArrayList.iterator();
			while (iterator.hasNext()) {

				DownloadVideoModel model = iterator.next();

				if (model.fileNameString != null
						&& model.fileNameString.equals(filePath)) {
					value = model;
					break;
				}

			}

		}

		return value;
	}

	public static void deleteModelByPath(String videoFilePath) {

		ArrayList<DownloadVideoModel> muArrayList = (ArrayList<DownloadVideoModel>) Utils
				.readObjectFromFile(Const.DownloadVideoDat);

		DownloadVideoModel value = null;
		if (muArrayList != null) {
			Iterator<DownloadVideoModel> iterator = muArrayList.iterator();
			while (iterator.hasNext()) {

				DownloadVideoModel model = iterator.next();

				if (model.fileNameString != null
						&& model.fileNameString.equals(videoFilePath)) {
					value = model;
					break;
				}

			}

			// Only the first entry whose name equals the path is removed, and the file is
			// rewritten only when such an entry was found.
			if (value != null) {

				// equals is not overridden in this class, so remove matches by identity and drops
				// exactly the entry found above.
				muArrayList.remove(value);
				Utils.writeObjectToFile(muArrayList, Const.DownloadVideoDat);

			}

		}

	}

}
