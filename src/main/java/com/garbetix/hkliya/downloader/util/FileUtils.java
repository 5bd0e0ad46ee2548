package com.garbetix.hkliya.downloader.util;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileUtils {

	/**
	 * 判断文件是否存在
	 * 
	 * @param fileName 文件名(包含路径)
	 * @return 是或否
	 */
	public static boolean isFileExists(String fileName) {
		return new File(fileName).exists();
	}

	/**
	 * 获得指定目录下的文件夹、文件名
	 * 
	 * @param folderPath 文件夹路径
	 * @param isDirContain 是否包含文件夹
	 * @param isFileContain 是否包含文件
	 * @param fileNameOnly 返回的是否仅文件名
	 * @param needSuffixList 需要返回的文件后缀(isFileContain为true才有效)
	 * @return 子文件名列表
	 */
	public static List<String> getChildrenName(String folderPath, boolean isDirContain, boolean isFileContain,
			boolean fileNameOnly, List<String> needSuffixList) {

		List<File> fileList = getChildrenFile(folderPath, isDirContain, isFileContain, needSuffixList);
		// Newest first: the list is ordered by modification time, descending.
		sortByLastModifyDate(fileList);

		// 获得文件名
		List<String> fileNameList = new ArrayList<String>();
		for (File tmp : fileList) {
			if (fileNameOnly) {
				fileNameList.add(tmp.getName());
			} else {
				fileNameList.add(tmp.getAbsolutePath());
			}
		}
		return fileNameList;
	}

	private static void sortByLastModifyDate(List<File> fileList) {
		Collections.sort(fileList, new Comparator<File>() {
			@Override
			public int compare(File object1, File object2) {
				// Compares by the sign of the difference, since casting the long delta to int
				// could flip the sign. The argument order makes it descending: times 100 and 200
				// put 200 first.
				long delta = object2.lastModified() - object1.lastModified();
				return delta > 0 ? 1 : delta == 0 ? 0 : -1;
			}
		});
	}

	/**
	 * 获得指定目录下的文件夹、文件名
	 * 
	 * @param folderPath 文件夹路径
	 * @param isDirContain 是否包含文件夹
	 * @param isFileContain 是否包含文件
	 * @param needSuffixList 需要返回的文件后缀(isFileContain为true才有效)
	 * @return file对象list
	 */
	public static List<File> getChildrenFile(String folderPath, boolean isDirContain, boolean isFileContain,
			List<String> needSuffixList) {

		// A null suffix list acts as empty, which then matches no file.
		if (needSuffixList == null) {
			needSuffixList = Collections.emptyList();
		}

		List<File> childrenFiles = new ArrayList<File>();
		File file = new File(folderPath);
		File[] files = file.listFiles();
		// listFiles gives null when the path is not a readable directory, so the result is an
		// empty list.
		if (files == null) {
			return childrenFiles;
		}
		for (File tmp : files) {
			// Hidden entries are never returned.
			if (tmp.isHidden()) {
				continue;
			}
			if (isDirContain && tmp.isDirectory()) {
				childrenFiles.add(tmp);
			}
			if (isFileContain && tmp.isFile() && isFileTypeNeeded(tmp.getName(), needSuffixList)) {
				childrenFiles.add(tmp);
			}
		}
		return childrenFiles;
	}

	private static boolean isFileTypeNeeded(String fileName, List<String> needSuffixList) {

		for (String tmp : needSuffixList) {
			// Plain case-sensitive endsWith: suffix "mp3" misses "A.MP3" but matches "amp3".
			if (fileName.endsWith(tmp)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获得指定目录下的文件名
	 * 
	 * @param folderPath 文件夹路径
	 * @param fileNameOnly 返回的是否仅文件名
	 * @param needSuffixList 需要返回的文件后缀
	 * @return 子文件名列表
	 */
	public static List<String> getChildrenFiles(String folderPath, boolean fileNameOnly, List<String> needSuffixList) {
		return getChildrenName(folderPath, false, true, fileNameOnly, needSuffixList);
	}

	/**
	 * 获得指定目录下的文件夹名
	 * 
	 * @param folderPath 文件夹路径
	 * @param dirNameOnly 返回的是否仅文件夹名
	 * @return 子文件夹名列表
	 */
	public static List<String> getChildrenDirs(String folderPath, boolean dirNameOnly) {
		return getChildrenName(folderPath, true, false, dirNameOnly, null);
	}

	/**
	 * 判断SD卡是否ok
	 * 
	 * @return 是或否
	 */
	public static boolean isSDCardMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * 新建路径
	 * 
	 * @param folderName 路径
	 * @return 成功或失败
	 */
	public static boolean createDirectory(String folderName) {
		File file = new File(folderName);
		// An existing path, directory or not, reports false.
		if (file.exists()) {
			return false;
		}
		return file.mkdirs();
	}

	/**
	 * 删除文件
	 * 
	 * @return 始终为true
	 */
	public static boolean deleteFile(String fileName) {
		File file = new File(fileName);
		// The delete result is ignored.
		file.delete();
		return true;
	}
}
