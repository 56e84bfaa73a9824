/*
 * Appends one row to a local SQLite table for every purchase state it is given, storing the state
 * as its enum ordinal. The table is created the first time the database is opened, and nothing
 * here reads it back.
 */
package jp.co.teltetia.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The history of the purchase states the store has reported.
 */
public class PurchaseDatabase {
	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;
	private static final String HISTORY_TABLE = "history";

	private final SQLiteOpenHelper mHelper;

	public PurchaseDatabase(Context context) {
		// At version 1 with an empty onUpgrade, raising DATABASE_VERSION would leave the table as
		// it is.
		mHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + HISTORY_TABLE + " ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "product_id TEXT, "
						+ "state INTEGER, "
						+ "purchase_time INTEGER, "
						+ "developer_payload TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void insert(String productId, Consts.PurchaseState state, long purchaseTime, String developerPayload) {
		ContentValues values = new ContentValues();
		values.put("product_id", productId);
		// The ordinal is 0 for PURCHASED, 1 for CANCELED and 2 for REFUNDED, so reordering the
		// enum changes what stored rows mean.
		values.put("state", state.ordinal());
		values.put("purchase_time", purchaseTime);
		values.put("developer_payload", developerPayload);
		// Each call adds a new row, so a product reported twice gives two rows.
		mHelper.getWritableDatabase().insert(HISTORY_TABLE, null, values);
	}

	public void close() {
		mHelper.close();
	}
}
