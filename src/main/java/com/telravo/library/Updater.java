/*
 * Checks a server for newer versions of native library modules and installs them into a library
 * directory on a background thread. The run method first removes backups left by earlier runs,
 * then reads the saved module list from a JSON file. It then downloads a fresh list over that same
 * file and reads it again, so the old list must be parsed before the download overwrites it. Each
 * module whose entry passes the version rules is downloaded as a gzip file, checked against its
 * MD5 and unpacked, with the existing file kept under a backup name until the new one is in place.
 * Outcomes are reported through P2P.staticReport as numeric result codes.
 */
package com.telravo.library;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Updater implements Runnable{
	/**
	 * Version of the running library; for LIB_NAME it is used instead of whatever version the
	 * saved JSON records.
	 */
	private String currentVersion;
	private String updateUrl;
	/**
	 * The same path stores the previous module list and receives the downloaded one.
	 */
	private String updateInfoFilePath;
	private String libraryDir;
	
	private static final String CLIENT_TYPE = P2P.getClientType();
	/**
	 * Applied to both connect and read timeouts, so a stalled transfer also fails after three
	 * seconds.
	 */
	private static final int CONNECTION_TIMEOUT_MILLIS = 3000;
	/**
	 * Counts attempts, not retries: three tries in total.
	 */
	private static final int MAX_TRY_COUNT = 3;
	/**
	 * Suffix of backup copies made before a module is replaced; deleteOldFiles removes any that
	 * remain on the next run.
	 */
	private static final String OLD_APPENDIX = ".p2p.old";
	private static final String LIB_NAME = "libjni-kernel.so";
	private static final String MODULE_NAME = "android-p2p";
	
	/**
	 * Module name mapped to that module's string keys, such as name, version, url, md5, jar,
	 * only_from and not_from, taken from the downloaded JSON.
	 */
	private Map<String, Map<String, String>> updateInfoMap = new HashMap<String, Map<String, String>>();	
	/**
	 * Same shape, from the JSON saved by the previous run plus the live entry added by
	 * prepareCurrentInfoMap; null when that file was empty or unreadable.
	 */
	private Map<String, Map<String, String>> currentInfoMap = new HashMap<String, Map<String, String>>();
	
	/**
	 * Codes sent in the result field of reportUpdateResult.
	 */
	private static final int RESULT_SUCCESS = 0;
	private static final int RESULT_JSON_DOWNLOAD_FAILED = 1;
	private static final int RESULT_SO_DOWNLOAD_FAILED = 2;
	private static final int RESULT_SO_UP_TO_DATE = 3;
	private static final int RESULT_SO_MD5_FAILED = 4;
	private static final int RESULT_NO_UPDATE_RETURNED = 5;

	private static final Lock LOCK = new ReentrantLock();
	
	// constructor method: updater
	public Updater(String version, String url, String infoDirPath, String libDirPath){
		currentVersion = version;
		updateUrl = url;
		updateInfoFilePath = String.format("%s/%s", infoDirPath, "kernelupdate.json");
		libraryDir = libDirPath;
		
		StringBuilder logBuilder = new StringBuilder();
		logBuilder.append("update:");
		logBuilder.append("currentVersion:").append(currentVersion).append(";");
		logBuilder.append("jarVersion:").append(P2P.JAR_VERSION).append(";");
		Logger.log(logBuilder.toString());
	}
	
	// 计算文件的md5
	private String calculateFileMd5(String filePath) {
		// Delegates to Md5Util; md5Validation uppercases the result before comparing.
		return Md5Util.calculateFileMd5(filePath);
	}
	
	// 删除旧文件
	private void deleteOldFiles() {
		// 找到目录中以".p2p.old"结尾的文件统一删除
		FilenameFilter filenameFilter = new FilenameFilter() {
			@Override
			public boolean accept(File file, String s) {
				return s.endsWith(OLD_APPENDIX);
			}
		};
		File f = new File(libraryDir);
		// Clears backups whose deletion failed after an earlier update, before any new backup is
		// made.
		for (File file : f.listFiles(filenameFilter)) {
			file.delete();
		}
	}
	
	// 下载新的update.json
	private boolean downloadNewJson() {
		String udxml_md5 = "0";
		StringBuilder stringBuilder = new StringBuilder(256);
		stringBuilder.append("ver=0.0.0.0;");
		stringBuilder.append("clienttype=").append(CLIENT_TYPE).append(";");
		stringBuilder.append("channel=default;");
		stringBuilder.append("udxml_md5=").append(udxml_md5).append(";");
		stringBuilder.append("update_type=auto");
		String pragmaString = stringBuilder.toString();

		int failedCount = 0;
		// Only exceptions (connection, timeout, I/O) use up a try, with no pause between tries; a
		// non-2xx status returns false at once without retrying.
		while(failedCount < MAX_TRY_COUNT) {
			try {
				URL url = new URL(updateUrl);
				URLConnection connection = url.openConnection();
				connection.setDoOutput(true);
				connection.setRequestProperty("Accept", "*/*");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestProperty("Pragma", pragmaString);
				connection.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS);
				connection.setReadTimeout(CONNECTION_TIMEOUT_MILLIS);

				int status = ((HttpURLConnection)connection).getResponseCode();
				// Integer division accepts any 200 to 299 status, e.g. 204 / 100 == 2.
				if(status / 100 == 2) {
					// 将获得的数据写入文件
					byte[] buffer = new byte[4096];
					int n = -1;
					try (InputStream inputStream = connection.getInputStream();
							OutputStream os = new FileOutputStream(updateInfoFilePath)) {
						while ((n = inputStream.read(buffer)) != -1) {
							os.write(buffer, 0, n);
						}
					}
					((HttpURLConnection)connection).disconnect();
					return true;
				} else {
					((HttpURLConnection)connection).disconnect();
					return false;
				}
			} catch (Exception e) {
				Logger.log(e);
				failedCount++;
			}
		}
		return false;
	}
	
	// 解析update.json
	@SuppressWarnings("unchecked")
	private Map<String, Map<String, String>> parseUpdateJsonToMap() {
		// 读取update.json内容到Map中
		File jsonFile = new File(updateInfoFilePath);
		try {
			// createNewFile makes an empty file when none exists, so a first run reads an empty
			// string, which the JSONObject constructor rejects, and the method returns null.
			jsonFile.createNewFile();
			if (!jsonFile.exists()) {
				return null;
			}
		} catch (Exception e) {
			return null;
		}

		String updateJsonString = "";
		try {
			BufferedReader bufferedReader = new BufferedReader(new FileReader(jsonFile));
			String str;
			// Lines are joined without separators; JSON allows this because line breaks may only
			// appear as whitespace between tokens.
			while((str = bufferedReader.readLine()) != null) {
				updateJsonString += str;
			}
			bufferedReader.close();
		} catch (Exception e) {
			// An unreadable file is deleted so the next run starts from a fresh empty one.
			jsonFile.delete();
			return null;
		}

		Map<String, Map<String, String>> updateInfoMap;
		try {
			updateInfoMap = new HashMap<String, Map<String, String>>();
			JSONObject jsonObject = new JSONObject(updateJsonString);
			Iterator<String> iterator = jsonObject.keys();
			while (iterator.hasNext()) {
				String moduleName = iterator.next();
				JSONObject moduleObject = jsonObject.getJSONObject(moduleName);
				Iterator<String> moduleIterator = moduleObject.keys();
				Map<String, String> moduleMap = new HashMap<String, String>();
				while (moduleIterator.hasNext()) {
					String key = moduleIterator.next();
					String value = moduleObject.getString(key);
					moduleMap.put(key, value);
				}
				updateInfoMap.put(moduleName, moduleMap);
			}
		} catch (Exception e) {
			// Any malformed content discards the whole map, not just the module that failed.
			return null;
		}
		return updateInfoMap;
	}
	
	// 重命名文件
	private boolean renameFile(String originName, String targetName) {
		File file = new File(originName);
		try {
			// A missing source counts as success, so a module not yet installed can still be
			// downloaded.
			if (file.exists()) {
				if (!file.renameTo(new File(targetName))) {
					Logger.log(String.format("rename %s to %s failed", originName, targetName));
					return false;
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	// 下载文件
	private boolean downloadFile(String urlString, String path) {
		int failedCount = 0;
		// Unlike downloadNewJson, each failed try here waits one second; after three exceptions it
		// returns false, and a non-2xx status returns false immediately.
		while(failedCount < MAX_TRY_COUNT) {
			try {
				URL url = new URL(urlString);
				URLConnection connection = url.openConnection();
				// 设置连接状态信息
				connection.setRequestProperty("Accept", "*/*");
				connection.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS);
				connection.setReadTimeout(CONNECTION_TIMEOUT_MILLIS);

				int status = ((HttpURLConnection)connection).getResponseCode();
				if(status / 100 == 2) {
					// 将数据写入文件
					byte[] buffer = new byte[4096];
					int n = -1;
					try (InputStream inputStream = connection.getInputStream();
							OutputStream os = new FileOutputStream(path)) {
						while ((n = inputStream.read(buffer)) != -1) {
							os.write(buffer, 0, n);
						}
					}
				} else {
					return false;
				}
			} catch (Exception e) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					Logger.log(e1);
				}
				failedCount++;
				continue;
			}
			return true;
		}
		return false;
	}
	
	// 解压gz文件
	private boolean unzipGzFile(String gzFilePath, String outPutFilePath) {
		byte[] buffer = new byte[4096];
		// Any IOException, including a corrupt or non-gzip input, yields false; the output may be
		// partly written, and downloadNewModule deletes it.
		try (FileInputStream inputStream = new FileInputStream(gzFilePath);
				GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream);
				FileOutputStream outputStream = new FileOutputStream(outPutFilePath)) {
			int len;
			while((len = gzipInputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, len);
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}
	
	// 删除文件
	private boolean deleteFile(String path) {
		File file = new File(path);
		try {
			// Also returns false for an absent file, so callers cannot tell "nothing to delete"
			// from a failed delete.
			if (!file.exists()) {
				return false;
			}
			if (!file.delete()) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	// md5效验
	private boolean md5Validation(String filePath, String targetMd5) {
		// Case is ignored, so a lowercase hex digest matches the same digest in uppercase.
		String currentMd5 = calculateFileMd5(filePath).toUpperCase();
		targetMd5 = targetMd5.toUpperCase();
		if (currentMd5.equals(targetMd5)) {
			return true;
		}
		return false;
	}
	
	// 下载并更新Module。包括下载、md5校验是否一致、解压
	private boolean downloadNewModule(final String url, String name, String md5) {
		// name comes from the downloaded JSON, and this check keeps the written file directly
		// inside libraryDir.
		if (!isPlainFileName(name)) {
			Logger.log(String.format("invalid module name %s", name));
			return false;
		}
		String targetFilePath = libraryDir + "/" + name;
		String backupFilePath = targetFilePath + OLD_APPENDIX;
		String gzFilePath = targetFilePath + ".gz";
		// backup. 先重命名旧的文件，下载成功后通过删除旧文件完成模块的更新。
		if (!renameFile(targetFilePath, backupFilePath)) {
			return false;
		}
		// download
		if (!downloadFile(url, gzFilePath)) {
			// The old module is brought back from its backup so it stays in place after a failed
			// download.
			reportUpdateResult(RESULT_SO_DOWNLOAD_FAILED, url);
			if (!renameFile(backupFilePath, targetFilePath)) {
				Logger.log("restore back up failed");
			}
			return false;
		}
		// md5 validation
		if (!md5Validation(gzFilePath, md5)) {
			reportUpdateResult(RESULT_SO_MD5_FAILED, url);
			// The backup is renamed back only after the rejected archive has been deleted.
			if (deleteFile(gzFilePath)) {
				if (!renameFile(backupFilePath, targetFilePath)) {
					Logger.log("restore back up failed");
				}
			}
			return false;
		}
		// unzip gz file
		if (!unzipGzFile(gzFilePath, targetFilePath)) {
			// delete files
			deleteFile(targetFilePath);
			// The partly unpacked target was removed first so the rename back onto targetFilePath
			// has no existing file in the way.
			if (!renameFile(backupFilePath, targetFilePath)) {
				Logger.log("restore back up failed");
			}
			deleteFile(gzFilePath);
			return false;
		}
		// Backup and archive are removed only after unpacking succeeds; a backup that fails to
		// delete is cleared by deleteOldFiles on the next run.
		deleteFile(backupFilePath);
		deleteFile(gzFilePath);
		return true;
	}
	
	// 模块文件名只能是目录中的单个文件名
	private static boolean isPlainFileName(String name) {
		// "." and ".." contain no separator but name directories, so they are rejected explicitly.
		if (name == null || name.length() == 0 || ".".equals(name) || "..".equals(name)) {
			return false;
		}
		// getName must return the input unchanged, which also rejects any form the platform parses
		// as a path rather than a single name.
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& name.indexOf('\0') < 0 && new File(name).getName().equals(name);
	}
	
	/**
	 * Compares the first four dot-separated parts of each version.
	 */
	static int versionCompare(String v1, String v2) {
		return versionCompareDigits(v1, v2, 4);
	}
	
	static int versionCompareDigits(String v1, String v2, int numOfDigits) {
		String[] stringV1 = v1.split("\\.");
		String[] stringV2 = v2.split("\\.");
		int i;
		for (i=0; i<numOfDigits; i++) {
			int digV1 = Integer.valueOf(stringV1[i]);
			int digV2 = Integer.valueOf(stringV2[i]);
			if (digV1 < digV2) {
				return -1;
			} else if (digV1 > digV2) {
				return 1;
			}
		}
		return 0;
	}
	
	private Vector<String> jsonStringToStringVector(String jsonString)
			throws JSONException {
		// jsonString must be the text of a JSON array, otherwise JSONException propagates to the
		// caller.
		JSONArray jsonArray = new JSONArray(jsonString);
		int i;
		Vector<String> vector = new Vector<String>();
		for (i = 0; i < jsonArray.length(); i++) {
			vector.add(jsonArray.getString(i));
		}
		return vector;
	}
	
	// judge whether version match the requirement in jsonString
	private boolean versionMatch(String version, String jsonString)
			throws JSONException {
		int i;
		Vector<String> match = jsonStringToStringVector(jsonString);
		for (i = 0; i < match.size(); i++) {
			String curMatch = match.elementAt(i);
			if (curMatch.contains("-")) {
				// a-b style
				String minVersion = curMatch.split("-")[0];
				String maxVersion = curMatch.split("-")[1];
				boolean result = (versionCompare(minVersion, version) <= 0)
						&& (versionCompare(version, maxVersion) <= 0);
				if (result) {
					return true;
				}
			} else {
				if (versionCompare(curMatch, version) == 0) {
					return true;
				}
			}
		}
		return false;
	}
	
	// judge whether module needs update
	private boolean moduleNeedUpdate(String moduleName, Map<String, String> updateInfo) {
		// A module with no local entry, or whose local entry has a different or missing name,
		// reaches the final return true. For a matching name the rules run in order: a jar
		// mismatch blocks, only_from decides alone when present and parseable, a not_from match
		// blocks, otherwise an older local version updates. Any exception, such as a missing
		// version or jar value, returns false.
		try {
			String updateName = updateInfo.get("name");
			String updateVersion = updateInfo.get("version");
			Logger.log("updateInfo:" + updateInfo.toString());
			Logger.log("currentInfo:" + currentInfoMap.toString());
			Logger.log("moduleName:" + moduleName);
			if(currentInfoMap == null) {
				// currentInfoMap not existed update
				return true;
			}
			if(currentInfoMap.containsKey(moduleName) == true){
				// module existed locally with the same name: check versions
				if(currentInfoMap.get(moduleName).containsKey("name") 
				   && (currentInfoMap.get(moduleName).get("name").equals(updateName)) == true) {
					String localVersion;
					String localJarVersion;
					// For the native library the running version and jar version are used, not the
					// values stored with the module.
					if(LIB_NAME.equals(currentInfoMap.get(moduleName).get("name"))) {
						// Need to consider the version format of android-p2p and so.
						localVersion = currentVersion;
						localJarVersion = P2P.JAR_VERSION;
					}else {
						localVersion = currentInfoMap.get(moduleName).get("version");
						localJarVersion = currentInfoMap.get(moduleName).get("jar");
					}
					// check whether jar_version needs update.
					String jar_version = "0.0.0.0";
					if(updateInfo.containsKey("jar")) {
						jar_version = updateInfo.get("jar");
					}
					// Only the first three parts are compared, and any difference, older or newer,
					// skips the module.
					if(versionCompareDigits(localJarVersion, jar_version, 3) != 0){
						// jar version is needed to be updated. not update so
						return false;
					}
					// If only_from cannot be parsed as a JSON array, the exception is logged and
					// checking continues with not_from and the version comparison.
					if(updateInfo.containsKey("only_from")){
						// only in only_from, update
						try {
							if (versionMatch(localVersion, updateInfo.get("only_from"))) {
								return true;
							} else {
								return false;
							}
						} catch (JSONException e) {
							Logger.log(e);
						}
					}
					if(updateInfo.containsKey("not_from")){
						// in not_from, not update
						try {
							if (versionMatch(localVersion, updateInfo.get("not_from"))) {
								return false;
							}
						} catch (JSONException e) {
							Logger.log(e);
						}
					}
					if(versionCompare(localVersion, updateVersion) < 0){
						// old version need to update
						return true;
					}
					return false;
				}
			}
		} catch (Exception e) {
			Logger.log(e);
			return false;
		}
		return true;
	}
	
	// update all modules
	private boolean updateModules() {
		// Each module is handled on its own; an exception in one is logged and the loop moves on.
		// Download and MD5 failures are reported inside downloadNewModule.
		for (Map.Entry<String, Map<String, String>> updateEntry : updateInfoMap.entrySet()) {
			try {
				String moduleName = updateEntry.getKey();
				Map<String, String> updateInfo = updateEntry.getValue();
				if(moduleNeedUpdate(moduleName, updateInfo)) {
					String name = updateInfo.get("name");
					String url = updateInfo.get("url");
					String md5 = updateInfo.get("md5");
					downloadNewModule(url, name, md5);
				}
				else {
					reportUpdateResult(RESULT_SO_UP_TO_DATE, "");
				}
			}
			catch(Exception e) {
				// update this module failed. update next one directly
				Logger.log(e);
			}
		}
		return true;
	}
	
	/**
	 * Replaces any android-p2p entry from the saved file with the running library's version and
	 * jar version, and creates the map when the saved file could not be parsed.
	 */
	private void prepareCurrentInfoMap() {
		if(currentInfoMap == null){
			currentInfoMap = new HashMap<String, Map<String, String>>();
		}
		Map<String, String> moduleInfo = new HashMap<String, String>();
		moduleInfo.put("name", LIB_NAME);
		moduleInfo.put("version", currentVersion);
		moduleInfo.put("jar", P2P.JAR_VERSION);
		if(currentInfoMap.containsKey(MODULE_NAME)) {
			currentInfoMap.remove(MODULE_NAME);
		}
		currentInfoMap.put(MODULE_NAME, moduleInfo);
	}
	
	public synchronized void run() {
		// 删除旧文件
		deleteOldFiles();

		// Must run before downloadNewJson, which overwrites the file read here.
		currentInfoMap = parseUpdateJsonToMap();

		// 下载update.json
		if (!downloadNewJson()) {
			// The report carries the update URL in the failed_url field.
			reportUpdateResult(RESULT_JSON_DOWNLOAD_FAILED, this.updateUrl);
			return;
		}

		// Runs after the saved file is parsed, so the live entry replaces the stored one rather
		// than the reverse.
		prepareCurrentInfoMap();

		// 解析json
		updateInfoMap = parseUpdateJsonToMap();

		// An empty object and an unreadable or malformed file are both reported as no update
		// returned.
		if(updateInfoMap == null || updateInfoMap.size() == 0) {
			reportUpdateResult(RESULT_NO_UPDATE_RETURNED, this.updateUrl);
			return;
		}

		// 下载并更新模块
		updateModules();
	}

	private void reportUpdateResult(int result, String downloadUrl) {
		// Fields are joined with "@#"; failed_url is empty for up-to-date results.
		P2P.staticReport("op=p2p" + "@#" + "type=update_so" + "@#" + "result=" + result + "@#" + "failed_url=" + downloadUrl);
	}
	
	// 更新的入口
	static int update(String version, String url, String infoDirPath, String libDirPath) {
		// Returns 0 as soon as the thread starts; the outcome is reported only through
		// reportUpdateResult.
		new Thread(new Updater(version, url, infoDirPath, libDirPath)).start();
		return 0;
	}
}
