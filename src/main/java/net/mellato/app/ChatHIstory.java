package net.mellato.app;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One stored chat row. Type is the row's typepackage: 0 text, 1 location, 2 image not uploaded,
 * 3 image, 4 video not uploaded, 5 video, 6 text not sent. File status (1 = sending) and progress
 * (0-100) and the show-date mark live only in memory.
 */
public class ChatHIstory {
	private long id;
	private String sender;
	private String receiver;
	private int type;
	private String mpackage;
	private String created_at;
	private String name_display;
	private String path;
	private int file_status;
	private int file_progress = 0;
	private boolean showdate = false;

	ChatHIstory(long id, String sender, String receiver, int type, String mpackage,
			String created_at, String name_display, String path, int file_status) {
		this.id = id;
		this.sender = sender;
		this.receiver = receiver;
		this.type = type;
		this.mpackage = mpackage;
		this.created_at = created_at;
		this.name_display = name_display;
		this.path = path;
		this.file_status = file_status;
	}

	public long getId() {
		return id;
	}

	public String getSender() {
		return sender;
	}

	public String getReceiver() {
		return receiver;
	}

	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}

	/** The message JSON (text, location or file url); "" while a file is not uploaded. */
	public String getPackage() {
		return mpackage;
	}
	public void setPackage(String mpackage) {
		this.mpackage = mpackage;
	}

	/** created_at, "yyyy-MM-dd HH:mm:ss": sorts as text by time. */
	public String getDateTime() {
		return created_at;
	}

	/** created_at, for Config.getDateTimeShow. */
	public String getTime() {
		return created_at;
	}

	public String getName_display() {
		return name_display;
	}

	/** The local copy of an image or video (the path key). */
	public String getLocalFile() {
		return path;
	}

	public boolean getShowDate() {
		return showdate;
	}
	public void setShowDate() {
		this.showdate = true;
	}

	public int getFile_Status() {
		return file_status;
	}
	public void setFile_Status(int file_status) {
		this.file_status = file_status;
	}

	public int getFile_Progress() {
		return file_progress;
	}
	public void setFile_Progress(int file_progress) {
		this.file_progress = file_progress;
	}

	/**
	 * "<English day name> <day of month> <month 1-12>" of created_at, e.g. "Saturday 5 3" for
	 * 2016-03-05. "" when created_at is not a stored time.
	 */
	public String FormatDaytime() {
		try {
			Date date = new SimpleDateFormat(Config.DATETIME_FORMAT, Locale.US).parse(created_at);
			return new SimpleDateFormat("EEEE d M", Locale.US).format(date);
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
	}
}
