/*
 * Owns the app's SQLite database and its region, user_area, user_style and sys_acct tables. The
 * helper creates the tables on first open and bulk-imports the region CSV in a single transaction.
 * The manager fills the shared area-code maps in Constants from city-level rows each time an
 * instance is created, and then offers lookups and saves per table. Reads map cursor columns by
 * position, so the column arrays and reader methods must stay in the same order.
 */
package com.valvalio.ec.unidesk.jt.datastore.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.datastore.Constants;
import com.valvalio.ec.unidesk.jt.models.StyleModel;
import com.valvalio.ec.unidesk.jt.models.desktop.CommonRegion;
import com.valvalio.ec.unidesk.jt.models.desktop.SysAcctInfo;
import com.valvalio.ec.unidesk.jt.models.desktop.UserArea;
import com.valvalio.ec.unidesk.jt.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地数据库管理
 * <p/>
 * region 地区表(首次建库时从 res/raw/area 导入, 省的上级为 8100000),
 * user_area 用户地市, user_style 用户风格, sys_acct 子系统账号
 */
public class DBManager {

	public static final String TAG = "DBManager";

	public static final String DB_NAME = "unidesk.db";

	/**
	 * onUpgrade drops every table, so raising this value wipes user areas, styles and accounts and
	 * re-imports regions.
	 */
	public static final int DB_VERSION = 1;

	/** 地区级别: 市 */
	public static final long AREA_LEVEL_CITY = 3;

	/**
	 * Order matters: readRegion reads these columns by index 0 to 10.
	 */
	private static final String[] REGION_COLUMNS = { "commonRegionId", "upRegionId", "areaLevel", "regionName",
			"regionCode", "regionDesc", "zipCode", "idPrefix", "zoneNumber", "regionType", "createDate" };

	private static DBManager instance;

	private DBHelper helper;

	private Context context;

	/**
	 * The first database open in loadAreaCodeMap triggers onCreate on a fresh install, so the
	 * region table is imported before the maps are filled.
	 */
	private DBManager(Context context) {
		this.context = context;
		helper = new DBHelper(context);
		loadAreaCodeMap();
	}

	public static synchronized DBManager getInstance() {
		// 随应用实例创建(每个应用进程一个)
		if (instance == null || instance.context != CommonApplication.getInstance()) {
			instance = new DBManager(CommonApplication.getInstance());
		}
		return instance;
	}

	/**
	 * 数据库建表与地区数据导入
	 */
	private static class DBHelper extends SQLiteOpenHelper {

		private Context context;

		DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE region (commonRegionId INTEGER PRIMARY KEY, upRegionId INTEGER, "
					+ "areaLevel INTEGER, regionName TEXT, regionCode TEXT, regionDesc TEXT, zipCode TEXT, "
					+ "idPrefix INTEGER, zoneNumber TEXT, regionType TEXT, createDate TEXT)");
			// Serves the lookups by parent region in queryRegionByUpRegionId.
			db.execSQL("CREATE INDEX idx_region_up ON region (upRegionId)");
			db.execSQL("CREATE TABLE user_area (userName TEXT PRIMARY KEY, areaCode TEXT)");
			db.execSQL("CREATE TABLE user_style (userName TEXT PRIMARY KEY, styleName TEXT, "
					+ "styleCode INTEGER, isChoose INTEGER)");
			db.execSQL("CREATE TABLE sys_acct (id INTEGER PRIMARY KEY AUTOINCREMENT, staffId TEXT, sysId INTEGER, "
					+ "sysName TEXT, acctName TEXT, acctPwd TEXT, sid TEXT, clientUri TEXT, "
					+ "bindAccountServiceCode TEXT, iconId INTEGER, iconName TEXT, appDownloadAddress TEXT, "
					+ "isChoose INTEGER)");
			importRegion(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// No migration is done; all data is dropped and the schema and regions are rebuilt by
			// onCreate.
			db.execSQL("DROP TABLE IF EXISTS region");
			db.execSQL("DROP TABLE IF EXISTS user_area");
			db.execSQL("DROP TABLE IF EXISTS user_style");
			db.execSQL("DROP TABLE IF EXISTS sys_acct");
			onCreate(db);
		}

		/**
		 * 导入 res/raw/area: 第一行为列名, 其后每行一个地区, 逗号分隔
		 */
		private void importRegion(SQLiteDatabase db) {
			// Header names become column names directly, so they must match region's columns.
			InputStream in = context.getResources().openRawResource(R.raw.area);
			BufferedReader reader = null;
			db.beginTransaction();
			try {
				reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String header = reader.readLine();
				if (header == null) {
					// An empty resource imports nothing. The transaction ends without being marked
					// successful.
					return;
				}
				// The -1 limit keeps trailing empty fields. For example, with header "a,b,c", the
				// line "1,2," stores a=1, b=2, c="". Fields cannot contain commas.
				String[] columns = header.trim().split(",", -1);
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.trim().length() == 0) {
						continue;
					}
					String[] values = line.trim().split(",", -1);
					ContentValues cv = new ContentValues();
					// Extra values beyond the header, or missing trailing ones, are ignored rather
					// than failing the row.
					for (int i = 0; i < columns.length && i < values.length; i++) {
						cv.put(columns[i], values[i]);
					}
					db.insert("region", null, cv);
				}
				// Reached only after every line is read. An IOException part-way skips this, so
				// the whole import is rolled back.
				db.setTransactionSuccessful();
			} catch (IOException e) {
				Log.e(TAG, "import region failed", e);
			} finally {
				db.endTransaction();
				try {
					if (reader != null) {
						// Closing the reader also closes the raw stream it wraps; the stream is
						// closed directly only when the reader was never built.
						reader.close();
					} else {
						in.close();
					}
				} catch (IOException e) {
					Log.e(TAG, "close region file failed", e);
				}
			}
		}
	}

	/**
	 * 按地区表填写地市编码与名称、区号的对应关系
	 */
	private void loadAreaCodeMap() {
		// Only city-level rows are read. Entries are added or overwritten by regionCode and never
		// removed, so an earlier load's keys stay.
		Cursor c = helper.getReadableDatabase().rawQuery(
				"SELECT regionCode, regionName, zoneNumber FROM region WHERE areaLevel = ?",
				new String[] { String.valueOf(AREA_LEVEL_CITY) });
		try {
			while (c.moveToNext()) {
				Constants.areaCodeNameMap.put(c.getString(0), c.getString(1));
				Constants.areaCodeMap.put(c.getString(0), c.getString(2));
			}
		} finally {
			c.close();
		}
	}

	/*************************************************
	 * region
	 *************************************************/

	private CommonRegion readRegion(Cursor c) {
		CommonRegion region = new CommonRegion();
		region.commonRegionId = c.getLong(0);
		region.upRegionId = c.getLong(1);
		region.areaLevel = c.getLong(2);
		region.regionName = c.getString(3);
		region.regionCode = c.getString(4);
		region.regionDesc = c.getString(5);
		region.zipCode = c.getString(6);
		region.idPrefix = c.getLong(7);
		region.zoneNumber = c.getString(8);
		region.regionType = c.getString(9);
		region.createDate = c.getString(10);
		return region;
	}

	/**
	 * 按地区id查询, 没有时返回null
	 */
	public CommonRegion queryRegionByRegionId(long regionId) {
		Cursor c = helper.getReadableDatabase().query("region", REGION_COLUMNS, "commonRegionId = ?",
				new String[] { String.valueOf(regionId) }, null, null, null);
		try {
			// An unknown id gives null rather than an empty region.
			return c.moveToFirst() ? readRegion(c) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * 查询下级地区, 按地区id排序
	 */
	public List<CommonRegion> queryRegionByUpRegionId(long upRegionId) {
		List<CommonRegion> list = new ArrayList<CommonRegion>();
		Cursor c = helper.getReadableDatabase().query("region", REGION_COLUMNS, "upRegionId = ?",
				new String[] { String.valueOf(upRegionId) }, null, null, "commonRegionId");
		try {
			while (c.moveToNext()) {
				list.add(readRegion(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/*************************************************
	 * user_area, user_style
	 *************************************************/

	/**
	 * 保存用户地市, 同一用户只保留一条
	 */
	public void saveUserArea(UserArea userArea) {
		ContentValues cv = new ContentValues();
		cv.put("userName", userArea.userName);
		cv.put("areaCode", userArea.areaCode);
		// replace relies on userName being the primary key: an existing row for the user is
		// deleted and the new one inserted.
		helper.getWritableDatabase().replace("user_area", null, cv);
	}

	/**
	 * 保存用户风格, 同一用户只保留一条
	 */
	public void saveUserStyle(StyleModel style) {
		ContentValues cv = new ContentValues();
		cv.put("userName", style.userName);
		cv.put("styleName", style.styleName);
		cv.put("styleCode", style.styleCode);
		cv.put("isChoose", style.isChoose ? 1 : 0);
		helper.getWritableDatabase().replace("user_style", null, cv);
	}

	/*************************************************
	 * sys_acct
	 *************************************************/

	private static final String[] ACCT_COLUMNS = { "id", "staffId", "sysId", "sysName", "acctName", "acctPwd",
			"sid", "clientUri", "bindAccountServiceCode", "iconId", "iconName", "appDownloadAddress", "isChoose" };

	/**
	 * Indices follow ACCT_COLUMNS. isChoose is true only when the stored value is exactly 1.
	 */
	private SysAcctInfo readAcct(Cursor c) {
		SysAcctInfo info = new SysAcctInfo();
		info.id = c.getInt(0);
		info.staffId = c.getString(1);
		info.sysId = c.getInt(2);
		info.sysName = c.getString(3);
		info.acctName = c.getString(4);
		info.acctPwd = c.getString(5);
		info.sid = c.getString(6);
		info.clientUri = c.getString(7);
		info.bindAccountServiceCode = c.getString(8);
		info.iconId = c.getInt(9);
		info.iconName = c.getString(10);
		info.appDownloadAddress = c.getString(11);
		info.isChoose = c.getInt(12) == 1;
		return info;
	}

	/**
	 * id is left out so AUTOINCREMENT assigns it on insert; the same values serve update, which
	 * leaves id alone.
	 */
	private ContentValues acctValues(SysAcctInfo info) {
		ContentValues cv = new ContentValues();
		cv.put("staffId", info.staffId);
		cv.put("sysId", info.sysId);
		cv.put("sysName", info.sysName);
		cv.put("acctName", info.acctName);
		cv.put("acctPwd", info.acctPwd);
		cv.put("sid", info.sid);
		cv.put("clientUri", info.clientUri);
		cv.put("bindAccountServiceCode", info.bindAccountServiceCode);
		cv.put("iconId", info.iconId);
		cv.put("iconName", info.iconName);
		cv.put("appDownloadAddress", info.appDownloadAddress);
		cv.put("isChoose", info.isChoose ? 1 : 0);
		return cv;
	}

	/**
	 * 一个账号的条件: 固定子系统按 sysId, 第三方应用(sysId 为 -1)按 clientUri
	 */
	private String acctWhere(SysAcctInfo info) {
		// Two rows count as the same account when they share staffId and sysId. For sysId -1 they
		// must also share clientUri.
		return info.sysId == -1 ? "staffId = ? AND sysId = -1 AND clientUri = ?" : "staffId = ? AND sysId = ?";
	}

	private String[] acctWhereArgs(SysAcctInfo info) {
		// Argument order matches acctWhere. String.valueOf turns a null clientUri into the text
		// "null".
		return new String[] { info.staffId,
				info.sysId == -1 ? String.valueOf(info.clientUri) : String.valueOf(info.sysId) };
	}

	/**
	 * 工号下配置的全部账号
	 */
	public ArrayList<SysAcctInfo> obtainConfigList(String staffId) {
		ArrayList<SysAcctInfo> list = new ArrayList<SysAcctInfo>();
		Cursor c = helper.getReadableDatabase().query("sys_acct", ACCT_COLUMNS, "staffId = ?",
				new String[] { String.valueOf(staffId) }, null, null, "id");
		try {
			while (c.moveToNext()) {
				list.add(readAcct(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * 新增账号配置(同一账号已有的记录被替换)
	 */
	public void saveSysAcctConfig(SysAcctInfo info) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Delete and insert share one transaction, so a failed insert keeps the old row. The
			// new row gets a fresh id and moves to the end of the list order.
			db.delete("sys_acct", acctWhere(info), acctWhereArgs(info));
			db.insert("sys_acct", null, acctValues(info));
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 修改账号配置(还没有记录时新增)
	 */
	public void modifySysAcctConfig(SysAcctInfo info) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// When no row matches, the same values are inserted. The two steps are not in one
		// transaction.
		int rows = db.update("sys_acct", acctValues(info), acctWhere(info), acctWhereArgs(info));
		if (rows == 0) {
			db.insert("sys_acct", null, acctValues(info));
		}
	}

	/**
	 * 按子系统id查询工号的账号(1002 微代理, 1003 手机开店, 1004 OA), 没有时返回null
	 */
	public SysAcctInfo qryAcctBySysId(int sysId, String staffId) {
		Cursor c = helper.getReadableDatabase().query("sys_acct", ACCT_COLUMNS, "staffId = ? AND sysId = ?",
				new String[] { String.valueOf(staffId), String.valueOf(sysId) }, null, null, "id DESC");
		try {
			return c.moveToFirst() ? readAcct(c) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * 按第三方应用的uri查询工号的账号, 没有时返回null
	 */
	public SysAcctInfo qryAcctBySysUri(String clientUri, String staffId) {
		// Matches on clientUri alone, without requiring sysId -1.
		Cursor c = helper.getReadableDatabase().query("sys_acct", ACCT_COLUMNS, "staffId = ? AND clientUri = ?",
				new String[] { String.valueOf(staffId), String.valueOf(clientUri) }, null, null, "id DESC");
		try {
			return c.moveToFirst() ? readAcct(c) : null;
		} finally {
			c.close();
		}
	}

}
