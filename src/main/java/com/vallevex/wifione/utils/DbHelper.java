/*
 * SQLite store for push notices: a single notices table in notices.db at schema version 1, filled
 * in batches by saveRecords.
 */
package com.vallevex.wifione.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vallevex.wifione.model.PushMessage;

import java.util.List;

/** The notices received with push messages. */
public final class DbHelper extends SQLiteOpenHelper {

	public DbHelper(Context context) {
		super(context, "notices.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE notices (_id INTEGER PRIMARY KEY AUTOINCREMENT, message_id TEXT,"
				+ " title TEXT, content TEXT, url TEXT, category INTEGER, code INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Each message becomes a new row with an autoincremented _id; nothing checks message_id, so
	 * saving the same message twice stores two rows. An empty list only opens and closes the
	 * database.
	 */
	public void saveRecords(List<PushMessage> records) {
		SQLiteDatabase db = getWritableDatabase();
		for (PushMessage m : records) {
			ContentValues values = new ContentValues();
			values.put("message_id", m.messageId);
			values.put("title", m.title);
			values.put("content", m.content);
			values.put("url", m.url);
			values.put("category", m.category);
			values.put("code", m.code);
			db.insert("notices", null, values);
		}
		close();
	}
}
