/*
 * Holds the values read from one download page: id, name, size, version, link, description and
 * icon, plus a success flag; the download count starts at "0".
 */
package com.solvaza;

//专门解析下载页面的
public class ApkInfoPage_ApkResult {
	public boolean m_isQueryOk = false;
	public String m_strApkId = "";
	public String m_strApkName = "";
	public String m_strApkFileSize = "";
	public String m_strApkDownloadCount = "0";
	public String m_strApkVersion = "";
	public String m_strApkDownUrl = "";
	public String m_strApkDescription = "";
	public String m_strImgUrl = "";
}
