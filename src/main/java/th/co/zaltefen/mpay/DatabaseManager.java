/*
 * Opens the app's single SQLite database file, named mpay.db at schema version 7, and passes each
 * lifecycle callback of the platform open helper on to every registered SchemaListener, so each
 * table owner creates, opens and upgrades its own tables. Listeners must be added before
 * getDatabase is first called, because onCreate or onUpgrade runs during that first open and a
 * listener added later misses it.
 */
package th.co.zaltefen.mpay;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

public class DatabaseManager {
	private OpenHelper helper;
	/**
	 * A HashSet, so adding the same listener twice registers it once, and the order in which
	 * listeners are called is not defined.
	 */
	private Set<SchemaListener> listeners;

	public static interface SchemaListener {
		public void onCreate (SQLiteDatabase database);
		public void onOpen (SQLiteDatabase database);
		public void onUpgrade (SQLiteDatabase database, int oldVersion, int newVersion);
	}

	public class OpenHelper extends SQLiteOpenHelper {
		public OpenHelper (Context context) {
			// Raising this version number makes the platform call onUpgrade with the stored and
			// the new version on the next open.
			super(context, "mpay.db", null, 7);
		}

		@Override
		public void onCreate (SQLiteDatabase database) {
			for (SchemaListener listener : listeners) {
				listener.onCreate(database);
			}
		}

		@Override
		public void onOpen (SQLiteDatabase database) {
			super.onOpen(database);

			for (SchemaListener listener : listeners) {
				listener.onOpen(database);
			}
		}

		@Override
		public void onUpgrade (SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
			for (SchemaListener listener : listeners) {
				listener.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
			}
		}
	}

	public DatabaseManager (Context context) {
		helper = new OpenHelper(context);
		listeners = new HashSet<SchemaListener>();
	}

	public SQLiteDatabase getDatabase () {
		return helper.getWritableDatabase();
	}

	public void addListener (SchemaListener listener) {
		listeners.add(listener);
	}
}
