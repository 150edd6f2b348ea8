/*
 * Holds one software update's description: version, file, hash, address, release notes, force
 * flag, importance and package type.
 */
package com.hm.Ipcamera;

public class CUpdateInfo {

	String m_Ver;

	String m_FileName;

	String m_Name;

	String m_License;

	String m_ReleaseNotes;

	String m_ReleaseDate;

	String m_FileHash;

	String m_FileAddr;

	boolean m_bForceUpdate;

	int m_nImportance;

	int m_nPackAgeType;
	
	String m_Message;

	CUpdateInfo() {
	}
}
