/*
 * Pairs a list of ApkInfo entries with a success flag and the total page count as text.
 */
package com.solvaza;

import java.util.ArrayList;

public class ApkListResut {
	public ArrayList<ApkInfo> softListArray = null;
	public boolean m_isOk = false;
	public String strTotalPage = "";
}
