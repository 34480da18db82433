/*
 * Base for the table classes: a subclass constructor fills mTableName, mCreateColumns and
 * mapTypes, and the methods here work from those fields and the SQLiteDatabase passed in.
 * existsOrCreate builds the table from the column definitions when sqlite_master lacks it,
 * getDatas and count run queries on it, and readCell turns each cell into a Java value according
 * to mapTypes. The subclass must set these fields before any method is called; only mapTypes is
 * checked for null.
 */
package bus.dat;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 创建表基类；
 * 
 *
 */
public abstract class BaseTabler {
	/**
	 * Type codes stored as values in mapTypes; readCell switches on them, and any other code falls
	 * through to a blob read.
	 */
	public final int DATA_TYPE_INT = 0,
			DATA_TYPE_FLOAT = 1,
			DATA_TYPE_DOUBLE = 2,
			DATA_TYPE_LONG = 3,
			DATA_TYPE_STRING = 4,
			DATA_TYPE_DATE = 5,
			DATA_TYPE_BOOL = 6;
	protected String mTableName = null;
	protected String[] mCreateColumns = null;
	/**
	 * Maps column names as the cursor reports them to type codes; HashMap lookup is
	 * case-sensitive, so keys must match those names exactly.
	 */
	protected Map<String,Integer> mapTypes = null;
	protected SQLiteDatabase mdb = null;

	/**
	 * 类构造器；
	 * 
	 * @param db
	 *            SQLiteDatabase对象
	 */
	public BaseTabler(SQLiteDatabase db) {
		mdb = db;
	}

	/**
	 * 判断、创建表；
	 * 
	 * @return false表示刚刚创建的表，true表示已存在的表
	 */
	public boolean existsOrCreate() {
		// Looks the table up by name in sqlite_master; moveToFirst is true only when a matching
		// row exists.
		Cursor cur = mdb.query("sqlite_master", new String[] { "name" },
				"type='table' AND name='" + mTableName + "'", null, null,
				null, null);
		boolean result = cur.moveToFirst();
		if (!cur.isClosed())
			cur.close();
		if (!result) {
			StringBuffer sql = new StringBuffer(1024);
			sql.append("CREATE TABLE [");
			sql.append(mTableName);
			sql.append("] (\n");
			// Joins the definitions with commas, leaving none after the last, so a table-level
			// clause such as a primary key can be the final entry.
			for (int i = 0; i < mCreateColumns.length; i++) {
				sql.append(mCreateColumns[i]);
				if (i + 1 < mCreateColumns.length)
					sql.append(",\n");
			}
			sql.append(");");
			mdb.execSQL(sql.toString());
			// The hook runs only after a fresh create, so a subclass can fill a new table; here it
			// does nothing.
			onCreated();
		}
		return result;
	}

	protected void onCreated() {
	}

	public void resetData() {
		mdb.delete(mTableName, null, null);
	}

	public List<Map<String, Object>> getDatas(String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {
		return getDatas(columns, selection, selectionArgs, groupBy, having, orderBy, null);
	}

	public List<Map<String, Object>> getDatas(String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) {
		Cursor cursor = mdb.query(mTableName, columns, selection,
				selectionArgs, groupBy, having, orderBy,limit);
		// The row count sizes the result list; with no matches an empty list is returned, never
		// null.
		int count = cursor.getCount(), colen;
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(count);
		HashMap<String, Object> row;
		if (count > 0) {
			colen = cursor.getColumnCount();
			for (int i = 0; i < count; i++) {
				// Stops early if the cursor runs out before count rows were read.
				if(!cursor.moveToNext()) {
					break;
				}
				row = new HashMap<String, Object>(columns==null?cursor.getColumnCount():columns.length);
				for (int j = 0; j < colen; j++) {
					try {
						// Each value is read by its column name through readCell; a column absent
						// from mapTypes throws NoSuchFieldException, which is printed and leaves
						// that column out of the row map.
						row.put(cursor.getColumnName(j), this.readCell(cursor, cursor.getColumnName(j)));
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					}
				}
				result.add(row);
			}
		}
		cursor.close();
		return result;
	}

	public int count(String selection, String[] selectionArgs) {
		return count(selection,selectionArgs,null);
	}
	
	public int count(String selection, String[] selectionArgs, String limit) {
		int result = 0;
		// count(1) yields one row whose first column is the number of matching rows; if no row
		// comes back, zero is returned.
		Cursor cursor = mdb.query(mTableName, new String[] { "count(1)" },
				selection, selectionArgs, null, null, null, limit);
		if (cursor.moveToFirst()) {
			result = cursor.getInt(0);
		}
		cursor.close();
		return result;
	}

	protected Object readCell(Cursor cursor, String colName) throws NoSuchFieldException {
		Object result = null;
		// Throws when no type is registered for the column, including when mapTypes is still null.
		if (mapTypes == null || !mapTypes.containsKey(colName)) {
			throw new NoSuchFieldException(
					String.format("don't found the type of column \"%1$s\".", colName));
		}
		switch (mapTypes.get(colName)) {
		case DATA_TYPE_INT:
			result = cursor.getInt(cursor.getColumnIndex(colName));
			break;
		case DATA_TYPE_FLOAT:
			result = cursor.getFloat(cursor.getColumnIndex(colName));
			break;
		case DATA_TYPE_DOUBLE:
			result = cursor.getDouble(cursor.getColumnIndex(colName));
			break;
		case DATA_TYPE_LONG:
			result = cursor.getLong(cursor.getColumnIndex(colName));
			break;
		case DATA_TYPE_STRING:
			result = cursor.getString(cursor.getColumnIndex(colName));
			break;
		case DATA_TYPE_DATE:
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String time = cursor.getString(cursor.getColumnIndex(colName));
			try {
				// A 'T' between date and time is turned into a space, so both
				// 'yyyy-MM-ddTHH:mm:ss' and 'yyyy-MM-dd HH:mm:ss' parse; on a parse failure the
				// error is printed and null is returned.
				result = sdf.parse(time.replace('T', ' '));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			break;
		case DATA_TYPE_BOOL:
			// Only 1 maps to true; 0 and any other value give false.
			result = cursor.getInt(cursor.getColumnIndex(colName)) == 1;
			break;
		default:
			// Codes matching no case, such as -1, read the cell as raw bytes.
			result = cursor.getBlob(cursor.getColumnIndex(colName));
			break;
		}
		return result;
	}
	
	public void close() {
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Calling close here means a subclass override of close also runs when the object is
		// finalized.
		this.close();
	}
}
