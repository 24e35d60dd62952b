/*
 * Reads and writes key=value pairs grouped under [section] headers in a UTF-8 text file. Both
 * public methods load the whole file through ReadLines. Writing changes or inserts one line and
 * then rewrites every line.
 */
package com.taltarex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * 读写ini配置文件: [section]下的 key=value。
 */
public class IniReaderNoSection {

	// 读取配置, 文件, 节或者键不存在时返回默认值
	public static String GetPrivateProfileString(String strFileName, String strSection, String strKey,
			String strDefault) {
		List<String> lines = ReadLines(strFileName);
		String strCurSection = null;
		for (String strLine : lines) {
			String strTrim = strLine.trim();
			// A line is a header only if it both starts with [ and ends with ]; keys that come
			// before any header have no section and are never matched.
			if (strTrim.startsWith("[") && strTrim.endsWith("]")) {
				strCurSection = strTrim.substring(1, strTrim.length() - 1).trim();
				continue;
			}
			int iPos = strTrim.indexOf('=');
			if (strSection.equals(strCurSection) && iPos > 0
					&& strTrim.substring(0, iPos).trim().equals(strKey)) {
				// The value is everything after the first =, trimmed, so "url = a=b" gives "a=b".
				return strTrim.substring(iPos + 1).trim();
			}
		}
		return strDefault;
	}

	// 写入配置, 保留其它的键和节
	public static boolean WritePrivateProfileString(String strFileName, String strSection, String strKey,
			String strValue) {
		List<String> lines = ReadLines(strFileName);
		String strCurSection = null;
		// Marks where a new key would go: just after the section header, then after each non-blank
		// line of that section.
		int iInsertPos = -1;
		boolean isDone = false;
		for (int i = 0; i < lines.size() && !isDone; i++) {
			String strTrim = lines.get(i).trim();
			if (strTrim.startsWith("[") && strTrim.endsWith("]")) {
				strCurSection = strTrim.substring(1, strTrim.length() - 1).trim();
				if (strSection.equals(strCurSection)) {
					iInsertPos = i + 1;
				}
				continue;
			}
			if (!strSection.equals(strCurSection)) {
				continue;
			}
			int iPos = strTrim.indexOf('=');
			if (iPos > 0 && strTrim.substring(0, iPos).trim().equals(strKey)) {
				lines.set(i, strKey + "=" + strValue);
				isDone = true;
			} else if (strTrim.length() > 0) {
				// Example: with lines [a], x=1, blank, [b], writing y=2 into a inserts at index 2,
				// giving [a], x=1, y=2, blank, [b].
				iInsertPos = i + 1;
			}
		}
		if (!isDone) {
			// No matching header was seen, so one is appended at the end of the file with the key
			// after it.
			if (iInsertPos < 0) {
				lines.add("[" + strSection + "]");
				iInsertPos = lines.size();
			}
			lines.add(iInsertPos, strKey + "=" + strValue);
		}

		try {
			// FileOutputStream creates the file but not missing folders, so a missing parent
			// folder ends in false.
			Writer writer = new OutputStreamWriter(new FileOutputStream(strFileName), "UTF-8");
			for (String strLine : lines) {
				writer.write(strLine + "\n");
			}
			writer.close();
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	private static List<String> ReadLines(String strFileName) {
		List<String> lines = new ArrayList<String>();
		// A missing file reads as empty, so the getter returns the default and the writer starts a
		// new file.
		if (!new File(strFileName).exists()) {
			return lines;
		}
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(new FileInputStream(strFileName), "UTF-8"));
			String strLine;
			while ((strLine = reader.readLine()) != null) {
				lines.add(strLine);
			}
			reader.close();
		} catch (IOException e) {
		}
		return lines;
	}
}
