/*
 * Stand-in for the maker's SDK (com.jalsalio.sdk): an uploaded file. Mapped by Gson as well.
 */
package com.jalsalio.sdk.domain;

public class File {

	private long fileId;
	private String name;
	private String mimetype;
	private String link;
	private String thumbnailLink;

	public File(long fileId, String name, String mimetype, String link, String thumbnailLink) {
		this.fileId = fileId;
		this.name = name;
		this.mimetype = mimetype;
		this.link = link;
		this.thumbnailLink = thumbnailLink;
	}

	/**
	 * 0 when the answer held no file.
	 */
	public long getId() {
		return fileId;
	}

	public String getName() {
		return name;
	}

	public String getMimeType() {
		return mimetype;
	}

	public String getLink() {
		return link;
	}

	public String getThumbnailLink() {
		return thumbnailLink;
	}
}
