/*
 * Holds a file's name, size, MIME type and checksum, each set once in the constructor. No argument
 * is checked, and the checksum array is stored and returned as passed.
 */
package com.valvotia.storage.client.iot;

public class FileInfo {

	private final String fileName;
	private final long fileSize;
	private final String mimeType;
	private final byte[] checksum;

	public FileInfo(String fileName, long fileSize, String mimeType, byte[] checksum) {
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.mimeType = mimeType;
		this.checksum = checksum;
	}

	public String getFileName() {
		return fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getMimeType() {
		return mimeType;
	}

	public byte[] getChecksum() {
		return checksum;
	}
}
