/*
 * Stores route points, contacts, photos and refund records in the "route.db" SQLite database.
 * Points are kept as WayPoint rows keyed by a text id and grouped by route_list, contacts and
 * photos as id-to-text pairs, and refunds as rows with an auto-numbered key. clearPoints rebuilds
 * the point, contact and photo tables inside one transaction, keeping only the routes listed in
 * the "sm_routs" shared preference, and then clears signatures through DBHelperSignature.
 * updateTasks, updatePayments and getTasks (when a row is found) close the database after use,
 * while the other methods leave it open.
 */
package com.allenix.routelist.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.allenix.routelist.WayPoint;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends SQLiteOpenHelper, so every method gets its connection from getReadableDatabase or
 * getWritableDatabase, which open the database on demand.
 */
public class DBHelper extends SQLiteOpenHelper{
	private static final String TAG = "--DBHelper-- ";
	public static final String COLUMN_id = "id";
	public static final String COLUMN_contact_person = "contact_person";
	public static final String COLUMN_contact_person_phone = "contact_person_phone";
	public static final String COLUMN_sum_pay_valute = "sum_pay_valute";
	public static final String COLUMN_sum_pay = "sum_pay";
	public static final String COLUMN_tasks_count = "tasks_count";
	public static final String COLUMN_address = "address";
	public static final String COLUMN_places_count = "places_count";
	public static final String COLUMN_products_length = "products_length";
	public static final String COLUMN_point_pass_status = "point_pass_status";
	public static final String COLUMN_sort_id = "sort_id";
	public static final String COLUMN_counterparty = "counterparty";
	public static final String COLUMN_geo_coords_latitude = "geo_coords_latitude";
	public static final String COLUMN_geo_coords_longitude = "geo_coords_longitude";
	public static final String COLUMN_onb_latp = "onb_latp";
	public static final String COLUMN_onb_lngp = "onb_lngp";
	public static final String COLUMN_eta_time = "eta_time";
	public static final String COLUMN_toa_time = "toa_time";
	public static final String COLUMN_pos = "pos";
	public static final String COLUMN_route_list = "route_list";
	public static final String COLUMN_products = "products";
	public static final String COLUMN_sum_order = "sum_order";
	public static final String COLUMN_formula_places = "formula_places";
	public static final String COLUMN_pin_protection = "pin_protection";
	public static final String COLUMN_commentary = "commentary";
	public static final String COLUMN_counterparty_code = "counterparty_code";
	public static final String COLUMN_id_contact_person = "id_contact_person";
	public static final String COLUMN_contact_manager_phone = "contact_manager_phone";
	public static final String COLUMN_contact_manager = "contact_manager";
	public static final String COLUMN_tasks = "tasks";
	public static final String COLUMN_payments = "payments";
	public static final String COLUMN_pay_fact = "pay_fact";
	public static final String COLUMN_done_goods = "done_goods";
	public static final String COLUMN_done_pay = "done_pay";
	public static final String COLUMN_done_tasks = "done_tasks";
	public static final String COLUMN_done_one = "done_one";
	public static final String COLUMN_go = "go";
	public static final String COLUMN_ini = "ini";
	private static final String COLUMN_data = "data";
	private static final String COLUMN_bid = "bid";
	private static final String COLUMN_date = "date";
	private static final String COLUMN_date_send = "date_send";
	private static final String COLUMN_url = "url";
	private static final String COLUMN_dbid = "dbid";

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops all four tables and
	 * recreates them empty, so stored data is lost.
	 */
	private static final int DATABASE_VERSION = 11;
	private static final String DATABASE_NAME = "route.db";

	private static final String TABLE_NAME_POINT = "Points";
	/** SQL запрос создания таблицы точек */
	private static final String CREATE_POINT = 
			"id TEXT PRIMARY KEY unique NOT NULL, " + 
			COLUMN_contact_person + " TEXT, " + 
			COLUMN_contact_person_phone + " TEXT, " + 
			COLUMN_sum_pay_valute + " TEXT, " + 
			COLUMN_sum_pay + " TEXT, " + 
			COLUMN_tasks_count + " TEXT, " + 
			COLUMN_address + " TEXT, " + 
			COLUMN_places_count + " NUMBER, " + 
			COLUMN_products_length + " TEXT, " +
			COLUMN_point_pass_status + " TEXT, " +
			COLUMN_sort_id + " TEXT, " +
			COLUMN_counterparty + " TEXT, " +
			COLUMN_geo_coords_latitude + " TEXT, " +
			COLUMN_geo_coords_longitude + " TEXT, " +
			COLUMN_onb_latp + " TEXT, " +
			COLUMN_onb_lngp + " TEXT, " +
			COLUMN_eta_time + " TEXT, " +
			COLUMN_toa_time + " TEXT, " +
			COLUMN_pos + " TEXT, " +
			COLUMN_route_list + " TEXT, " +
			COLUMN_products + " TEXT, " +
			COLUMN_sum_order + " TEXT, " +
			COLUMN_formula_places + " TEXT, " +
			COLUMN_pin_protection + " TEXT, " +
			COLUMN_commentary + " TEXT, " +
			COLUMN_counterparty_code + " TEXT, " + 
			COLUMN_id_contact_person + " TEXT, " +
			COLUMN_contact_manager_phone + " TEXT, " +
			COLUMN_contact_manager + " TEXT, " +
			COLUMN_tasks + " TEXT, " +
			COLUMN_payments + " TEXT, " +
			COLUMN_pay_fact + " TEXT, " +
			COLUMN_done_goods + " TEXT, " +
			COLUMN_done_pay + " TEXT, " +
			COLUMN_done_tasks + " TEXT, " +
			COLUMN_done_one + " TEXT, " +
			COLUMN_go + " TEXT, " +
			COLUMN_ini + " TEXT ";

	
	/**********  ТАБЛИЦА ****КОНТАКТОВ*** **********/
	private static final String TABLE_NAME_CONTACT = "Contacts";
	private static final String TABLE_NAME_PHOTO = "Photo";
	private static final String TABLE_NAME_REFUND = "Refund";
	/**
	 * The three Tmp tables exist only inside clearPointsTrans as staging copies. Any exception
	 * there rolls back the transaction, so they do not outlive a failed run.
	 */
	private static final String TABLE_NAME_TMP_PHOTO = "TmpPhoto";
	private static final String TABLE_NAME_TMP_CONTACT = "TmpContact";
	private static final String TABLE_NAME_TMP = "Tmp";
	/**
	 * Held for the shared preferences and the DBHelperSignature instance used in clearPoints.
	 */
	private Context context;


	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}
	// подключение к БД и выполнение запросов на создание таблиц
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only the four permanent tables are created here. The Tmp tables are created on demand in
		// clearPointsTrans.
		db.execSQL(" CREATE TABLE " + TABLE_NAME_POINT + " (" + CREATE_POINT + ");");
		db.execSQL(" CREATE TABLE " + TABLE_NAME_CONTACT + " (" + COLUMN_id + " TEXT PRIMARY KEY unique NOT NULL, " +
				COLUMN_data + " TEXT NOT NULL " + ");");
		db.execSQL(" CREATE TABLE " + TABLE_NAME_PHOTO + " (" + COLUMN_id + " TEXT PRIMARY KEY unique NOT NULL, " +
				COLUMN_data + " TEXT NOT NULL " + ");");
		// Refund is the only table with an INTEGER AUTOINCREMENT key, so repeated inserts of the
		// same bid add new rows rather than overwriting.
		String CREATE_REFUND = COLUMN_dbid + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_route_list + " TEXT, " + COLUMN_bid + " TEXT, " + COLUMN_date + " TEXT ";
		db.execSQL(" CREATE TABLE " + TABLE_NAME_REFUND + " (" + CREATE_REFUND + ");");
	}

	// обновление БД
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The old and new versions are ignored: every upgrade discards all data and rebuilds
		// through onCreate.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_POINT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_CONTACT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_PHOTO);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_REFUND);
		onCreate(db);
	}

	/**
	 * Сохранить одну точку
	 */
	public void saveNewPoint(WayPoint wayPoint) {
		SQLiteDatabase db = this.getWritableDatabase();
		// The row currently stored under the same id, or null when there is none, is passed to
		// getValues. replace then deletes any row with that id and inserts the new values.
		db.replace(TABLE_NAME_POINT, null, wayPoint.getValues(getPoint(wayPoint.id)));
	}
	// Возвращает список точек маршрута
	public List<WayPoint> pointList(String id) {
		List<WayPoint> wayPointLinkedList = new LinkedList<WayPoint>();
		SQLiteDatabase db = this.getReadableDatabase();
		// There is no orderBy, so the list follows SQLite's scan order. Callers that need a
		// sequence must sort it themselves.
		Cursor cursor = db.query(TABLE_NAME_POINT, null,
				COLUMN_route_list + " = ?", new String[] { id }, null, null,
				null);
		// moveToFirst returns false on an empty result, which yields an empty list rather than
		// null.
		if (cursor.moveToFirst()) {
			do {
				wayPointLinkedList.add(new WayPoint(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return wayPointLinkedList;
	}

	/** Возвращает одну точку по ID */
	public WayPoint getPoint(String id) {
		SQLiteDatabase db = this.getReadableDatabase();
		// id is the primary key, so the limit of "1" only makes explicit that at most one row can
		// match.
		Cursor cursor = db.query(TABLE_NAME_POINT, null,
				COLUMN_id + " = ?", new String[] { id }, null, null, null,
				"1");
		// Stays null when no row has this id, so callers must check the result before use.
		WayPoint wayPoint = null;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			wayPoint = new WayPoint(cursor);
		}
		cursor.close();
		return wayPoint;
	}
	/** Оставить только точки маршрутов из настроек, а документы подписи очистить */
	public void clearPoints() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Changes are committed only when clearPointsTrans returns true. Otherwise endTransaction
		// rolls everything back, and exceptions are only printed.
		db.beginTransaction();
		try {
			if (clearPointsTrans(db))
				db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			// Runs in finally, so signatures are cleared even when the point clean-up was rolled
			// back.
			DBHelperSignature dbSignature = new DBHelperSignature(context);
			dbSignature.clearSignature();
		}
	}
	private boolean clearPointsTrans(SQLiteDatabase db) {
		try {
			SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);

			// The staging tables reuse the exact schemas of Points, Contacts and Photo, so the
			// rename below produces the same tables.
			db.execSQL("CREATE TABLE " + TABLE_NAME_TMP + " (" + CREATE_POINT + ");");
			db.execSQL(" CREATE TABLE " + TABLE_NAME_TMP_CONTACT + " (" + COLUMN_id + " TEXT PRIMARY KEY unique NOT NULL, " +
					COLUMN_data + " TEXT NOT NULL " + ");");
			db.execSQL(" CREATE TABLE " + TABLE_NAME_TMP_PHOTO + " (" + COLUMN_id + " TEXT PRIMARY KEY unique NOT NULL, " +
					COLUMN_data + " TEXT NOT NULL " + ");");

			// A missing preference reads as an empty route list, so every point is cleared.
			String jRouts = sPref.getString("sm_routs", "{\"routs\":[]}");
			// The preference must be a JSON object with a "routs" array of objects, each holding a
			// string "id". A malformed value throws JSONException, which makes the method return
			// false and roll back.
			JSONArray routs = (new JSONObject(jRouts)).getJSONArray("routs");
			for (int i = 0; i < routs.length(); i++) {
				JSONObject rout = routs.getJSONObject(i);
				Log.d(TAG, "====   - " + rout.getString("id"));
				// Reads from the current Points table, which still exists here because it is
				// dropped only after the loop.
				List<WayPoint> pList = pointList(rout.getString("id"));
				for (WayPoint wayPoint : pList) {
					Log.d(TAG, "==== ===   - " + wayPoint.id);
					db.replace(TABLE_NAME_TMP, null, wayPoint.getValues());

					// Only the literal text "null" skips the copy. When no contact row exists,
					// getContact returns "", and that empty string is stored.
					if (!"null".equals(wayPoint.id_contact_person)){
						ContentValues values = new ContentValues();
						values.put(COLUMN_id, wayPoint.id_contact_person);
						values.put(COLUMN_data, getContact(wayPoint.id_contact_person));
						db.replace(TABLE_NAME_TMP_CONTACT, null, values);
					}

					// The key must match the one used with savePhoto. For example, code "C1",
					// latitude "55.7" and longitude "37.6" give "C1/55.7:37.6".
					String photoId = wayPoint.getCounterpartyCode() + "/" +  wayPoint.geo_coords_latitude +
							":" + wayPoint.geo_coords_longitude;
					// getPhoto yields "[]" for a missing row, so such points get a "[]" photo row
					// here. Only a stored empty string is skipped.
					String photoData = getPhoto(photoId);
					if (!"".equals(photoData)){
						ContentValues values = new ContentValues();
						values.put(COLUMN_id, photoId);
						values.put(COLUMN_data, photoData);
						db.replace(TABLE_NAME_TMP_PHOTO, null, values);
					}
				}
			}

			// Each original is dropped before its staging table is renamed, because the rename
			// would fail while the target name is taken. Refund is not touched.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_POINT);
			db.execSQL("ALTER TABLE " + TABLE_NAME_TMP + " RENAME TO " + TABLE_NAME_POINT + ";");

			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_CONTACT);
			db.execSQL("ALTER TABLE " + TABLE_NAME_TMP_CONTACT + " RENAME TO " + TABLE_NAME_CONTACT + ";");

			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_PHOTO);
			db.execSQL("ALTER TABLE " + TABLE_NAME_TMP_PHOTO + " RENAME TO " + TABLE_NAME_PHOTO + ";");

			// Reached only after all three swaps succeed, which lets clearPoints commit.
			return true;
		}catch (Exception e){
			e.printStackTrace();
			return false;
		}
	}
	/** Проверить, есть ли такой маршрут в БД по UID маршрута */
	public Boolean checkExistRoute(String id) {
		SQLiteDatabase db = this.getReadableDatabase();
		// A limit of "1" is enough because only the presence of any point in the route matters.
		Cursor cursor = db.query(TABLE_NAME_POINT, null,
				COLUMN_route_list + " = ?", new String[] { id }, null, null,
				null, "1");
		boolean ret = false;
		if (cursor.getCount() > 0) {
			ret = true;
		}
		cursor.close();
		return ret;
	}
	
	/** Проверить, есть ли активная точка. */
	public Boolean checkActivePoint(String id) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Matches rows whose point_pass_status text equals "3". Any number of matches gives true.
		Cursor cursor = db.query(TABLE_NAME_POINT, null,
				COLUMN_route_list + " = ? AND " + COLUMN_point_pass_status + " = ?",
				new String[] { id, "3" }, null, null,
				null);
		boolean ret = false;
		if (cursor.getCount() > 0) {
			ret = true;
		}
		cursor.close();
		return ret;
	}

	/** Сохранить контакт */
	public void saveNewContact(String id, String data) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_id, id);
		values.put(COLUMN_data, data);
		// replace overwrites an existing contact with the same id.
		db.replace(TABLE_NAME_CONTACT, null, values);
	}

	/** Возвращает контакт по ID */
	public String getContact(String id) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME_CONTACT, null,
				COLUMN_id + " = ?", new String[] { id }, null, null, null);
		// A missing contact reads as "", not null.
		String ret = "";
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			ret = cursor.getString(cursor
					.getColumnIndex(COLUMN_data));
		}
		cursor.close();
		return ret;
	}

	/**             Сохранения фоток                                                                                                                         */
	public void savePhoto(String id, String data) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_id, id);
		values.put(COLUMN_data, data);
		db.replace(TABLE_NAME_PHOTO, null, values);
	}

	/** *************************				Фотки    ********************************    */
	public String getPhoto(String id) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME_PHOTO, null,
				COLUMN_id + " = ?", new String[] { id }, null, null, null);
		// A missing photo reads as "[]", which differs from the "" default of getContact.
		String ret = "[]";
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			ret = cursor.getString(cursor
					.getColumnIndex(COLUMN_data));
		}
		cursor.close();
		return ret;
	}

	/** ***************UPDATE	задач */
	public void updateTasks(String id, String data) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Формируем запрос
		String query = "UPDATE " + TABLE_NAME_POINT + 
				" SET " + COLUMN_tasks + " = ?" +
				"  WHERE id = ?";
		try {
			db.execSQL(query, new Object[] { data, id });
		} finally {
			// Closing here means later calls must reopen the database, which getWritableDatabase
			// and getReadableDatabase do when it is closed.
			db.close();
		}
	}
	/**************imp. ***** UPDATE	платежей */
	public void updatePayments(String id, String data) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Формируем запрос
		String query = "UPDATE " + TABLE_NAME_POINT + 
				" SET " + COLUMN_payments + " = ?" +
				"  WHERE id = ?";
		try {
			db.execSQL(query, new Object[] { data, id });
		} finally {
			db.close();
		}
	}
	/** Получить список работ по ID */
	public String getTasks(String id) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME_POINT, null, COLUMN_id + " = ?", new String[] { id }, null, null, null,	"1");
		String ret = "[]";
		// The database is closed only when a row is found; with no match only the cursor is closed
		// and "[]" is returned.
		if (cursor.getCount() > 0) {
			try {
				cursor.moveToFirst();
				ret = cursor.getString(cursor.getColumnIndex(COLUMN_tasks));
			} finally {
				cursor.close();
				db.close();
			}
		} else {
			cursor.close();
		}
		// Logs the full task text at error level on every call.
		Log.e(TAG,"getTasks <" + id + "> -=- " + ret);
		return ret;
	}
	
	/*****                        ***** UPDATE	отдельной задачи ***********************************************************************************************************/
	public String updateSubTasks(String id, String idTask, String task) {
		// Requires a stored point with this id. getPoint returns null otherwise.
		WayPoint wayPoint = getPoint(id);
		JSONArray tasks;
		JSONObject taskJSON, storedTask;
		try {
			// Only the first task whose "id" equals idTask is changed, and only its "status" is
			// copied from task. For example, [{"id":"a","status":"0"}] with idTask "a" and task
			// {"status":"1"} becomes [{"id":"a","status":"1"}]. With no match or a JSON error, the
			// stored text is written back unchanged.
			tasks = new JSONArray(wayPoint.tasks);
			taskJSON = new JSONObject(task);
			for (int i = 0; i < tasks.length(); i++) {
				storedTask = tasks.getJSONObject(i);
				if (storedTask.getString("id").equals(idTask)){
					storedTask.put("status", taskJSON.getString("status"));
					tasks.put(i,storedTask);
					wayPoint.tasks = tasks.toString();
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		SQLiteDatabase db = this.getWritableDatabase();
		// Формируем запрос
		String query = "UPDATE  " + TABLE_NAME_POINT +
				" SET " + COLUMN_tasks + " = ?" +
				"  WHERE id = ?";
		// The same string that is written is returned, so the caller sees exactly what is stored.
		db.execSQL(query, new Object[] { wayPoint.tasks, id });

		return wayPoint.tasks;
	}
	
	
	/*Установить признак прохождения точки                                                                                                                        */
	public void setGo(String id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Формируем запрос
		String query = "UPDATE  " + TABLE_NAME_POINT +
				" SET " + COLUMN_go + " ='T' " +
				" WHERE id = ?";
		db.execSQL(query, new Object[] { id });
	}
	public void ini(WayPoint point) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Формируем запрос
		String query = "UPDATE  " + TABLE_NAME_POINT +
				" SET " + COLUMN_done_goods + " = ?, " +
				COLUMN_done_pay + " = ?, " +
				COLUMN_done_tasks + " = ?, " +
				COLUMN_done_one + " = ?, " +
				COLUMN_ini + " = ?" +
				" WHERE id = ?";
		// bToStr unboxes its argument, so a null flag throws here. ini is always set to "T".
		db.execSQL(query, new Object[] { bToStr(point.done_goods), bToStr(point.done_pay),
				bToStr(point.done_tasks), bToStr(point.done_one), bToStr(true), point.id });
	}
	/**
	 * Flags are stored as text, "T" for true and "F" for false.
	 */
	public static String bToStr(Boolean b){
		return b ? "T" : "F";
	}
	public static Boolean strToB(String value){
		// Any value other than exactly "T", including null and "F", reads as false.
		return (value != null) && value.equals("T");
	}

	/** Установить новый статус прохождения для точки*/
	public void setStatus(String id, String status) {
		SQLiteDatabase db = this.getWritableDatabase();

		String query = "UPDATE  " + TABLE_NAME_POINT +
				" SET " + COLUMN_point_pass_status + " = ?" +
				"  WHERE id = ?";
		db.execSQL(query, new Object[] { status, id });
	}

	/**
	 * Does the same as onUpgrade: every table is emptied and recreated.
	 */
	public void dropTable(){
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_POINT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_CONTACT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_PHOTO);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_REFUND);
		onCreate(db);
	}

	/** Добавить запись о возврате */
	public void setRefund(DBRefund refund){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_route_list, refund.route_list);
		values.put(COLUMN_bid, refund.bid);
		values.put(COLUMN_date, refund.date);
		// insert, not replace: each call adds a row with a new dbid.
		db.insert(TABLE_NAME_REFUND, null, values);
	}
	/**  Возвращает список возвратов маршрута */
	public List<DBRefund> getRefundsList(String route_list) {
		List<DBRefund> refundsLinkedList = new LinkedList<DBRefund>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME_REFUND, null,
				COLUMN_route_list + " = ?", new String[] { route_list }, null, null,
				null);
		if (cursor.moveToFirst()) {
			do {
				DBRefund dbRefund = new DBRefund();
				// dbid is not read, so the returned records carry only route, bid and date.
				dbRefund.route_list = cursor.getString(cursor.getColumnIndex(COLUMN_route_list));
				dbRefund.bid = cursor.getString(cursor.getColumnIndex(COLUMN_bid));
				dbRefund.date = cursor.getString(cursor.getColumnIndex(COLUMN_date));
				refundsLinkedList.add(dbRefund);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return refundsLinkedList;
	}
}
