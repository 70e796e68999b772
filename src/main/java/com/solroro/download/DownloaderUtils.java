/*
 * Static download state shared through six parallel lists. The same index in each list holds one
 * download's percent, current size, file size, loading flag, enabled flag and task. getPosition
 * finds that index by e_id.
 */
package com.solroro.download;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The state DownloaderAsync shares: parallel lists, entry i a one-key map from a row's e_id. */
public class DownloaderUtils {
	public static List<HashMap<String, String>> percentList = new ArrayList<HashMap<String, String>>();
	public static List<HashMap<String, String>> curSizeList = new ArrayList<HashMap<String, String>>();
	public static List<HashMap<String, String>> fileSizeList = new ArrayList<HashMap<String, String>>();
	public static List<HashMap<String, String>> isloadingList = new ArrayList<HashMap<String, String>>();
	public static List<HashMap<String, Object>> isEnabledList = new ArrayList<HashMap<String, Object>>();
	public static List<HashMap<String, DownloaderAsync>> downTasks = new ArrayList<HashMap<String, DownloaderAsync>>();

	/** The index of eid's entry in the lists, -1 if none. */
	public static int getPosition(String eid) {
		// Only downTasks is searched, so an e_id present in the other lists but missing here reads
		// as -1. If an e_id appears twice, the first match wins.
		for (int i = 0; i < downTasks.size(); i++) {
			if (downTasks.get(i).containsKey(eid)) return i;
		}
		return -1;
	}
}
