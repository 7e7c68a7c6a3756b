package com.synevex.tripsnmiles;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

//=======================================================================

/**
 * The DBAdapter is a data-structure containing and implementing the SQL Statements
 * needed to effectively run the basic functions of the application's database including
 * data entry and various queries needed for displaying the final data.
 */
public class DBAdapter
{
	//===================================================================

	/** The Constant KEY_ROWID. */
	public static final String KEY_ROWID = "_id";
	
	/** The Constant KEY_VEHICLEID. */
	public static final String KEY_VEHICLEID = "vehicleid";
	
	/** The Constant KEY_TRIPDATE. */
	public static final String KEY_TRIPDATE = "tripdate";
	
	/** The Constant KEY_ODOSTART. */
	public static final String KEY_ODOSTART = "odostart";
	
	/** The Constant KEY_ODOEND. */
	public static final String KEY_ODOEND = "odoend";
	
	/** The Constant KEY_COMMENT. */
	public static final String KEY_COMMENT = "comment";
	
	/** The Constant KEY_CATEGORY. */
	public static final String KEY_CATEGORY = "category";
	
	/** The Constant KEY_ISBUSINESS. */
	public static final String KEY_ISBUSINESS = "isbusiness";

	//--------------------------------------------------------------------

	/** The Constant KEY_NAME. */
	public static final String KEY_NAME = "name";
	
	/** The Constant KEY_ANNUALLIMIT. */
	public static final String KEY_ANNUALLIMIT = "annual_limit";
	
	/** The Constant KEY_ISACTIVE. */
	public static final String KEY_ISACTIVE = "is_active";
	
	/** The Constant KEY_ACQUIREDDATE. */
	public static final String KEY_ACQUIREDDATE = "acquired_date";

	//--------------------------------------------------------------------

	/** The Constant KEY_ODOGAS. */
	public static final String KEY_ODOGAS = "odo_gas";
	
	/** The Constant KEY_QUANTITY. */
	public static final String KEY_QUANTITY = "quantity";
	
	/** The Constant KEY_COST. */
	public static final String KEY_COST = "cost";
	
	/** The Constant KEY_PURCHASEDATE. */
	public static final String KEY_PURCHASEDATE = "purchase_date";

	// ---------------------------------------------------------------

	/** The Constant KEY_UNIT_SYSTEM_ID. */
	public static final String KEY_UNIT_SYSTEM_ID = "unit_system_id";

	// --------------------------------------------------------------

	/** The Constant KEY_MILEAGE_MODE_ID. */
	public static final String KEY_MILEAGE_MODE_ID = "mileage_mode_id";
	
	/** The Constant KEY_MILEAGE_INCREMENT. */
	public static final String KEY_MILEAGE_INCREMENT = "mileage_increment";
	
	/** The Constant KEY_DEFAULT_CATEGORY_ID. */
	public static final String KEY_DEFAULT_CATEGORY_ID = "default_category_id";
	
	/** The Constant KEY_EMAIL_ADDRESS. */
	public static final String KEY_EMAIL_ADDRESS = "email_address";

	// --------------------------------------------------------------

	/** The Constant KEY_GASMILEAGE. */
	public static final String KEY_GASMILEAGE = "gas_mileage";
	
	/** The Constant KEY_DISTANCE. */
	public static final String KEY_DISTANCE = "distance";

	// ---------------------------------------------------------------

	/** The Constant TAG. */
	private static final String		TAG = "DBAdapter";
	//=======================================================================

	/** The Constant KEY_HASGAP. */
	public static final String KEY_HASGAP = "hasgap";
	
	// -------------------------------------------------------------------

	/** The Constant DEFAULT_CATEGORY. */
	public static final String DEFAULT_CATEGORY = "(no category)";

	// -------------------------------------------------------------------

	/** The Constant MILAGEMODE_LASTPLUSONE. */
	public static final int MILAGEMODE_LASTPLUSONE			= 0;
	
	/** The Constant MILAGEMODE_BLANK. */
	public static final int MILAGEMODE_BLANK				= 1;

	// -------------------------------------------------------------------

	/** The Constant UNIT_SYSTEM_METRIC. */
	public static final int UNIT_SYSTEM_METRIC				= 0;
	
	/** The Constant UNIT_SYSTEM_IMPERIAL. */
	public static final int UNIT_SYSTEM_IMPERIAL			= 1;

	// -------------------------------------------------------------------

	/** The Constant VEHICLE_CAN_DELETE. */
	public static final int VEHICLE_CAN_DELETE				= 0;
	
	/** The Constant VEHICLE_HAS_TRIPS. */
	public static final int VEHICLE_HAS_TRIPS 				= 1;
	
	/** The Constant VEHICLE_HAS_GAS. */
	public static final int VEHICLE_HAS_GAS					= 2;
	
	/** The Constant VEHICLE_IS_ACTIVE. */
	public static final int VEHICLE_IS_ACTIVE				= 3;

	// -------------------------------------------------------------------

	/** The date format. */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	// -------------------------------------------------------------------

	/** The Constant DATABASE_NAME. */
	private static final String		DATABASE_NAME = "tripsnmiles";
	
	/** The database path below the data directory. */
    private static String           dbFullName;
    
	// --------------------------------------------

	/** The Constant DATABASE_TABLE_TRIP. */
	private static final String		DATABASE_TABLE_TRIP = "trip";
	
	/** The Constant DATABASE_TABLE_VEHICLE. */
	private static final String		DATABASE_TABLE_VEHICLE = "vehicle";
	
	/** The Constant DATABASE_TABLE_GAS. */
	private static final String		DATABASE_TABLE_GAS = "gas";
	
	/** The Constant DATABASE_TABLE_SETUP. */
	private static final String		DATABASE_TABLE_SETUP = "setup";
	
	/** The Constant DATABASE_TABLE_CATEGORY. */
	private static final String		DATABASE_TABLE_CATEGORY = "category";

	//=======================================================================

	/** The Constant DATABASE_VERSION. */
	private static final int		DATABASE_VERSION = 24;

	//=======================================================================

	/** The Constant CREATE_TABLE_TRIP. */
	private static final String		CREATE_TABLE_TRIP =
		"create table " + DATABASE_TABLE_TRIP +
		" (_id integer primary key autoincrement, "
		+ "vehicleid long not null, "
		+ "tripdate text not null, "
		+ "odostart integer not null, "
		+ "odoend integer not null, "
		+ "comment text not null, "
		+ "isbusiness int not null, "
		+ "category text null\t"
		+ ");";

	/** The Constant CREATE_TABLE_GAS. */
	private static final String		CREATE_TABLE_GAS =
			"create table " + DATABASE_TABLE_GAS +
			" (_id integer primary key autoincrement, "
			+ "vehicleid long not null, "
			+ "odo_gas integer not null, "
			+ "quantity float not null, "
			+ "cost long not null,"
			+ "purchase_date text not null"
			+ ");";

	/** The Constant CREATE_TABLE_VEHICLE. */
	private static final String		CREATE_TABLE_VEHICLE =
			"create table " + DATABASE_TABLE_VEHICLE +
			" (_id integer primary key autoincrement, "
			+ "name text, "
			+ "annual_limit integer not null, "
			+ "is_active integer not null,"
			+ "acquired_date text not null,"
			+ "comment text not null"
			+ ");";

	/** The Constant CREATE_TABLE_SETUP. */
	private static final String		CREATE_TABLE_SETUP =
			"create table " + DATABASE_TABLE_SETUP +
			" (_id integer primary key autoincrement, "
			+ "unit_system_id integer not null, "
			+ "mileage_mode_id integer not null default " + Integer.toString(DBAdapter.MILAGEMODE_LASTPLUSONE) + ", "
			+ "mileage_increment integer not null default 1, "
			+ "default_category_id integer not null default 1, "
			+ "email_address text not null"
			+ ");";

	/** The Constant CREATE_TABLE_CATEGORY. */
	private static final String		CREATE_TABLE_CATEGORY =
			"create table " + DATABASE_TABLE_CATEGORY +
			" (_id integer primary key autoincrement, "
			+ "category text not null"
			+ ");";

	/** The Constant POPULATE_TABLE_CATEGORY. */
	private static final String		POPULATE_TABLE_CATEGORY =
			"insert into " + DATABASE_TABLE_CATEGORY + " (category) " +
			"values ('" + DEFAULT_CATEGORY + "');";

	/** The Constant V19TO20UPGRADE_1. */
	private static final String		V19TO20UPGRADE_1 =
			"alter table " + DATABASE_TABLE_TRIP + " add column category text null";

	/** The Constant V21TO23UPGRADE_1a. */
	private static final String		V21TO23UPGRADE_1a =
			"alter table " + DATABASE_TABLE_SETUP + " add column mileage_mode_id integer not null default 0; ";

	/** The Constant V21TO23UPGRADE_1b. */
	private static final String		V21TO23UPGRADE_1b =
			"alter table " + DATABASE_TABLE_SETUP + " add column mileage_increment integer not null default 1; ";

	/** The Constant V21TO23UPGRADE_1c. */
	private static final String		V21TO23UPGRADE_1c =
			"alter table " + DATABASE_TABLE_SETUP + " add column default_category_id integer not null default 1;";
	
	//=======================================================================

	/** The context. */
	private final Context 		context;
	
	/** The DB helper. */
	private DatabaseHelper 		DBHelper;
	
	/** The db. */
	private SQLiteDatabase 		db;

	//=======================================================================

	/**
	 * Instantiates a new dB adapter.
	 *
	 * @param ctx the ctx
	 */
	public DBAdapter(Context ctx)
	{
		context = ctx;
		DBHelper = new DatabaseHelper(context);
	    // This field is static, so every adapter shares the path set last. getDataDirectory() is
	    // prefixed later, giving for example /data/data/<package>/databases/tripsnmiles.
	    dbFullName = "/data/" + ctx.getApplicationInfo().packageName + "/databases/" + DATABASE_NAME;
	}
	
	/**
	 * Gets the db full name.
	 *
	 * @return the db full name
	 */
	public String getDbFullName() {
		// Example: "/data" followed by the stored path, giving
		// /data/data/<package>/databases/tripsnmiles.
		return Environment.getDataDirectory() + dbFullName;
	}

	//=======================================================================

	/**
	 * Re-open the database after cleaning up.
	 *
	 */
	public void resetDbConnection(){

		Log.i(TAG, "resetting database connection (close and re-open).");
		cleanup();
		// This opens the file by path without the helper, so onCreate and onUpgrade do not run and
		// the file must already exist. OPEN_READWRITE without the create flag fails on a missing
		// file.
		db = SQLiteDatabase.openDatabase (Environment.getDataDirectory() + dbFullName, null, SQLiteDatabase.OPEN_READWRITE );
	}

	/**
	 * Cleanup database on exit.
	 *
	 */
	public void cleanup(){

		// Calling this again, or before any open, does nothing.
		if (db != null && db.isOpen() ) {
			db.close();
		}
	}

	// -----------------------------------------------
	
	/**
 	 * +++++ SQL Transactions for the interface +++++
 	 * 
 	 * These interface with SQLite database and parse
 	 * the data into the adequate data structures and tables
 	 * as needed.
 	 *  
 	 * @return the d b adapter
 	 * @throws SQLException the sQL exception
 	 * 
	 */

	public DBAdapter open() throws SQLException{

		// The first call creates the file through onCreate, or runs onUpgrade when the stored
		// version is below DATABASE_VERSION.
		db = DBHelper.getWritableDatabase();
		return this;
	}

	//---------------------------------------------------

	/**
	 * Close.
	 */
	public void close(){

		// This closes the database the helper opened. A handle opened by resetDbConnection is a
		// separate object and is closed by cleanup.
		DBHelper.close();
	}

	//---------------------------------------------------

	/**
	 * Insert trip.
	 *
	 * @param vehicleId the vehicle id
	 * @param tripDate the trip date
	 * @param odoStart the odo start
	 * @param odoEnd the odo end
	 * @param isBusiness the is business
	 * @param tripComment the trip comment
	 * @param cat the cat
	 * @return the long
	 */
	public long insertTrip(long vehicleId, Date tripDate, int odoStart, int odoEnd, int isBusiness, String tripComment, String cat){

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_VEHICLEID, 		vehicleId);
		// This fixed-width, year-first pattern sorts as text in time order. The ORDER BY on date
		// columns and the purchase date comparisons depend on it.
		initialValues.put(KEY_TRIPDATE, 		dateFormat.format(tripDate));
		initialValues.put(KEY_ODOSTART, 		odoStart);
		initialValues.put(KEY_ODOEND, 			odoEnd);
		initialValues.put(KEY_COMMENT, 			tripComment);
		initialValues.put(KEY_ISBUSINESS, 		isBusiness);
		initialValues.put(KEY_CATEGORY, 		cat);
		
		// This returns the new _id, or -1 if the insert failed. cat may be null, since the column
		// allows it.
		return db.insert(DATABASE_TABLE_TRIP, null, initialValues);
	}

	//---------------------------------------------------

	/**
	 * Delete trip.
	 *
	 * @param rowId the row id
	 * @return true, if successful
	 */
	public boolean deleteTrip(long rowId){

		// True only when a row with this id was removed.
		return db.delete(DATABASE_TABLE_TRIP, KEY_ROWID + "=" + rowId, null) > 0;
	}

	//---------------------------------------------------
	
	/**
	 * Gets the all active vehicle trips.
	 *
	 * @param vehicleId the vehicle id
	 * @return the all active vehicle trips
	 */
	public Cursor getAllActiveVehicleTrips(long vehicleId){

		// A trip's predecessor is the latest-dated trip of the same vehicle with a lower start
		// reading, ties broken by the higher _id. hasgap is 1 when the predecessor's end reading
		// differs from this trip's start. Example: a predecessor from 1000 to 1050 and a trip from
		// 1060 to 1100 give distance 40 and hasgap 1. A trip with no lower start reading has no
		// predecessor and gets 0. Rows come newest first.
		String sql = "SELECT t." + KEY_ROWID + "," +
					"t." + KEY_VEHICLEID + "," +
					"t." + KEY_TRIPDATE + "," +
					"t." + KEY_ODOSTART + "," +
					"t." + KEY_ODOEND + "," +
					"t." + KEY_ODOEND + "-t." + KEY_ODOSTART + " as " + KEY_DISTANCE +"," +
					"t." + KEY_ISBUSINESS + "," +
					"t." + KEY_COMMENT + "," +
					"t." + KEY_CATEGORY + "," +
					"case when (pt." + KEY_ROWID + " is not null and pt." + KEY_ODOEND + " <> t." + KEY_ODOSTART + ") then 1 else 0 end as " + KEY_HASGAP + 
			" FROM " + DATABASE_TABLE_TRIP + " t" +
			" left join " + DATABASE_TABLE_TRIP + " pt on t." + KEY_VEHICLEID + " = pt." + KEY_VEHICLEID + 
				" and pt." + KEY_ROWID + " = (select " + KEY_ROWID + " from " + DATABASE_TABLE_TRIP + " where " + KEY_ODOSTART + " < t." + KEY_ODOSTART + " and " + KEY_VEHICLEID + " = t." + KEY_VEHICLEID + " order by " + KEY_TRIPDATE + " desc, " + KEY_ROWID + " desc limit 1)" +			
			" WHERE t." + KEY_VEHICLEID + "='" + vehicleId + "' ORDER BY t." + 
			KEY_TRIPDATE + " desc, t." +
			KEY_ROWID + " desc";
		
		return db.rawQuery(sql, null);
	}

	//---------------------------------------------------
	
	/**
	 * Gets the trip.
	 *
	 * @param rowId the row id
	 * @return the trip
	 * @throws SQLException the sQL exception
	 */
	public Cursor getTrip(long rowId) throws SQLException {
		
		Cursor mCursor =

				db.query(true, DATABASE_TABLE_TRIP, new String[] {
						KEY_ROWID,
						KEY_VEHICLEID,
						KEY_TRIPDATE,
						KEY_ODOSTART,
						KEY_ODOEND,
						KEY_ISBUSINESS,
						KEY_COMMENT ,
						KEY_CATEGORY },
				KEY_ROWID + "=" + rowId,
				null,
				null,
				null,
				null,
				null);

		// An id with no row yields an empty cursor, on which moveToFirst returns false. Callers
		// must check the count before reading.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	//---------------------------------------------------
	
	/**
	 * New trip start odo.
	 *
	 * @param vehicleId the vehicle id
	 * @return the int
	 * @throws SQLException the sQL exception
	 */
	public int newTripStartOdo(long vehicleId)  throws SQLException {
		// The aggregate always returns one row. With no trips for the vehicle, the NULL maximum
		// reads as 0.
		return (int) DatabaseUtils.longForQuery(db, "SELECT max(" + KEY_ODOEND + ")" + " FROM " + DATABASE_TABLE_TRIP + " WHERE " + KEY_VEHICLEID + "=" + vehicleId, null);
	}
	
	//---------------------------------------------------
	
	/**
	 * Gets the recent trip comments.
	 *
	 * @return the recent trip comments
	 * @throws SQLException the sQL exception
	 */
	public Cursor getRecentTripComments() throws SQLException {
		
		// This yields distinct comments, most recently inserted use first, at most 8. _id only
		// grows with each insert because of AUTOINCREMENT.
		return db.rawQuery("select " + KEY_COMMENT + " from " + DATABASE_TABLE_TRIP + " group by " + KEY_COMMENT + " order by max(" + KEY_ROWID + ") desc limit 8", null);
	}

	//---------------------------------------------------
	
	/**
	 * Gets the recent trip category.
	 *
	 * @return the recent trip category
	 * @throws SQLException the sQL exception
	 */
	public String getRecentTripCategory() throws SQLException {
		
		// The category of the latest trip by date, then by insertion; null when there are no trips.
		return DatabaseUtils.stringForQuery(db, "select (select " + KEY_CATEGORY + " from " + DATABASE_TABLE_TRIP + " order by " + KEY_TRIPDATE + " desc, " + KEY_ROWID + " desc limit 1)", null);
	}

	//---------------------------------------------------
	
	/**
	 * Update trip.
	 *
	 * @param rowId the row id
	 * @param vehicleId the vehicle id
	 * @param tripDate the trip date
	 * @param tripOdoStart the trip odo start
	 * @param tripOdoEnd the trip odo end
	 * @param isBusiness the is business
	 * @param tripComment the trip comment
	 * @param cat the cat
	 * @return true, if successful
	 */
	public boolean updateTrip(long rowId, long vehicleId, Date tripDate, int tripOdoStart, int tripOdoEnd, int isBusiness, String tripComment, String cat) {
		
		ContentValues args = new ContentValues();
		args.put(KEY_VEHICLEID, vehicleId);
		args.put(KEY_TRIPDATE, dateFormat.format(tripDate));
		args.put(KEY_ODOSTART, tripOdoStart);
		args.put(KEY_ODOEND, tripOdoEnd);
		args.put(KEY_ISBUSINESS, isBusiness);
		args.put(KEY_COMMENT, tripComment);
		args.put(KEY_CATEGORY, cat);
		
		// Every column is overwritten. True only when the row exists.
		return db.update(DATABASE_TABLE_TRIP, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	// ---------------------------------------------------

	/**
	 * Insert vehicle.
	 *
	 * @param acquiredDate the acquired date
	 * @param annualLimit the annual limit
	 * @param isActive the is active
	 * @param name the name
	 * @param comment the comment
	 * @return the long
	 */
	public long insertVehicle(Date acquiredDate, int annualLimit, int isActive, String name, String comment){

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME,				name);
		initialValues.put(KEY_ANNUALLIMIT,		annualLimit);
		initialValues.put(KEY_ISACTIVE,			isActive);
		initialValues.put(KEY_ACQUIREDDATE,		dateFormat.format(acquiredDate));
		initialValues.put(KEY_COMMENT,			comment);

		return db.insert(DATABASE_TABLE_VEHICLE, null, initialValues);
	}

	//---------------------------------------------------

	/**
	 * Delete vehicle.
	 *
	 * @param rowId the row id
	 * @return true, if successful
	 */
	public boolean deleteVehicle(long rowId){

		return db.delete(DATABASE_TABLE_VEHICLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	//---------------------------------------------------

	/**
	 * Gets the all vehicles.
	 *
	 * @return the all vehicles
	 */
	public Cursor getAllVehicles(){

		return db.query(DATABASE_TABLE_VEHICLE,
						new String[] {
				KEY_ROWID,
				KEY_NAME,
				KEY_ANNUALLIMIT,
				KEY_ISACTIVE,
				KEY_ACQUIREDDATE,
				KEY_COMMENT },
			null,
			null,
			null,
			null,
			null);
	}

	//---------------------------------------------------

	/**
	 * Gets the vehicle.
	 *
	 * @param rowId the row id
	 * @return the vehicle
	 * @throws SQLException the sQL exception
	 */
	public Cursor getVehicle(long rowId) throws SQLException {
		
		Cursor mCursor =

				db.query(true, DATABASE_TABLE_VEHICLE, new String[] {
						KEY_ROWID,
						KEY_NAME,
						KEY_ANNUALLIMIT,
						KEY_ISACTIVE,
						KEY_ACQUIREDDATE,
						KEY_COMMENT },
				KEY_ROWID + "=" + rowId,
				null,
				null,
				null,
				null,
				null);

		// As in getTrip, an unknown id leaves an empty cursor.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	//---------------------------------------------------
	
	/**
	 * Gets the active vehicle.
	 *
	 * @return the active vehicle
	 * @throws SQLException the sQL exception
	 */
	public Cursor getActiveVehicle() throws SQLException {
		
		Cursor mCursor =

				db.query(true, DATABASE_TABLE_VEHICLE, new String[] {
						KEY_ROWID,
						KEY_NAME,
						KEY_ANNUALLIMIT,
						KEY_ISACTIVE,
						KEY_ACQUIREDDATE,
						KEY_COMMENT },
						KEY_ISACTIVE + "=1",
				null,
				null,
				null,
				null,
				null);

		// If several vehicles are marked active, the cursor sits on the first one. With none it is
		// empty.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	// ---------------------------------------------------
	
	public boolean setActiveVehicle(long rowId){
		// Every vehicle is set inactive first, then only the given row is set active. With no
		// vehicles the first update changes nothing and false is returned. If no row has the given
		// id, all vehicles are left inactive and false is returned.
		boolean result = false;

		ContentValues IsTurnedOff = new ContentValues();
		IsTurnedOff.put(KEY_ISACTIVE, 0);

		result = db.update(DATABASE_TABLE_VEHICLE, IsTurnedOff, null, null) > 0;

		if(result) {
			ContentValues IsTurnedOn = new ContentValues();
			IsTurnedOn.put(KEY_ISACTIVE, 1);

			result = db.update(DATABASE_TABLE_VEHICLE, IsTurnedOn, KEY_ROWID + "=" + rowId, null) > 0;
		}

		return result;
	}

	// ---------------------------------------------------

	/**
	 * Update vehicle.
	 *
	 * @param rowId the row id
	 * @param acquiredDate the acquired date
	 * @param annualLimit the annual limit
	 * @param isActive the is active
	 * @param name the name
	 * @param comment the comment
	 * @return true, if successful
	 */
	public boolean updateVehicle(long rowId, Date acquiredDate, int annualLimit, int isActive, String name, String comment) {
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME,				name);
		initialValues.put(KEY_ACQUIREDDATE,		dateFormat.format(acquiredDate));
		initialValues.put(KEY_ANNUALLIMIT,		annualLimit);
		initialValues.put(KEY_ISACTIVE,			isActive);
		initialValues.put(KEY_COMMENT,			comment);

		// isActive is written as given. Unlike setActiveVehicle, other vehicles keep their flag.
		return db.update(DATABASE_TABLE_VEHICLE, initialValues, KEY_ROWID + "=" + rowId, null) > 0;
	}

	// ---------------------------------------------------

	/**
	 * Can delete vehicle.  A vehicle can only be deleted if it is not marked as active and it has no trips or
	 * gas purchases.
	 *
	 * @param rowId the row id
	 * @return the int
	 */
	public int canDeleteVehicle(long rowId) {
		
		int result;
		
		// The checks run in order and the first reason found is returned: trips, then gas
		// purchases, then the active flag. An active vehicle with trips reports VEHICLE_HAS_TRIPS.
		result = (DatabaseUtils.longForQuery(db, "SELECT count(*) FROM " +
										DATABASE_TABLE_TRIP +
										" WHERE " + KEY_VEHICLEID +
										"=" + rowId, null) > 0) ? VEHICLE_HAS_TRIPS : 
											((DatabaseUtils.longForQuery(db, "SELECT count(*) FROM " +
																	DATABASE_TABLE_GAS +
																	" WHERE " + KEY_VEHICLEID +
																	"=" + rowId, null) > 0) ? VEHICLE_HAS_GAS : 
																		((DatabaseUtils.longForQuery(db, "SELECT count(*) FROM " +
																								DATABASE_TABLE_VEHICLE +
																								" WHERE " + KEY_ISACTIVE +
																								"=1 AND " + KEY_ROWID +
																								"=" + rowId, null) > 0) ? VEHICLE_IS_ACTIVE: VEHICLE_CAN_DELETE ));
		
		return result;
	}

	// ---------------------------------------------------
	
	//===========================================================================
	//#############################################################################

	/**
	 * Insert gas purchase.
	 *
	 * @param vehicleId the vehicle id
	 * @param purchaseDate the purchase date
	 * @param quantity the quantity
	 * @param odoGas the odo gas
	 * @param cost the cost
	 * @return the long
	 */
	public long insertGasPurchase(long vehicleId, Date purchaseDate, float quantity, int odoGas, long cost){

		// Cost is a whole number; the CSV export reads it as hundredths.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_VEHICLEID, vehicleId);
		initialValues.put(KEY_ODOGAS, odoGas);
		initialValues.put(KEY_QUANTITY, quantity);
		initialValues.put(KEY_COST, cost);
		initialValues.put(KEY_PURCHASEDATE, dateFormat.format(purchaseDate));

		return db.insert(DATABASE_TABLE_GAS, null, initialValues);
	}

	//---------------------------------------------------

	/**
	 * Delete gas purchase.
	 *
	 * @param rowId the row id
	 * @return true, if successful
	 */
	public boolean deleteGasPurchase(long rowId){

		return db.delete(DATABASE_TABLE_GAS, KEY_ROWID + "=" + rowId, null) > 0;
	}

	//---------------------------------------------------

	/**
	 * Gets the all active vehicle gas purchases.
	 *
	 * @param vehicleId the vehicle id
	 * @return the all active vehicle gas purchases
	 */
	public Cursor getAllActiveVehicleGasPurchases(long vehicleId){

		// There is no ORDER BY, so rows come in whatever order SQLite returns them.
		return db.query(DATABASE_TABLE_GAS,
						new String[] {
				KEY_ROWID,
				KEY_VEHICLEID,
				KEY_ODOGAS,
				KEY_QUANTITY,
				KEY_COST,
				KEY_PURCHASEDATE },
			KEY_VEHICLEID + "=" + vehicleId,
			null,
			null,
			null,
			null);
	}

	//---------------------------------------------------

	/**
	 * Gets the gas tab data.
	 *
	 * @param vehicleId the vehicle id
	 * @return the gas tab data
	 */
	public Cursor getGasTabData(long vehicleId){
		
		// Each purchase is compared with the previous one of the same vehicle; the mileage is
		// fuel per 100 distance units for the metric system and distance per fuel unit otherwise.
		return db.rawQuery("SELECT G."	+ KEY_ROWID + 			", " +
										"G."	+ KEY_PURCHASEDATE + 	", " +
										"G."	+ KEY_ODOGAS + 			", " +
										"G." 	+ KEY_QUANTITY + 		", " +
										"G."	+ KEY_COST + 			", " +
										"(G."		+ KEY_ODOGAS + " - pG."				+ KEY_ODOGAS + ") AS Distance,"	+ " "  +
											" CASE WHEN pG." + KEY_ODOGAS + " is null then 0"	+ " " +
	 										  " WHEN S." + KEY_UNIT_SYSTEM_ID + " is null or S." + KEY_UNIT_SYSTEM_ID + " = " + UNIT_SYSTEM_METRIC  + " THEN (100 * G." + KEY_QUANTITY + ") / (G."	+ KEY_ODOGAS + " - pG."				+ KEY_ODOGAS + ")" 	+ " " +
	 										  " ELSE (G." + KEY_ODOGAS  + " - pG." + KEY_ODOGAS + ") / (CASE WHEN G." + KEY_QUANTITY + " = 0 THEN 1 ELSE G." + KEY_QUANTITY + " END)" + " " +
	 										" END AS " + KEY_GASMILEAGE + " FROM " + DATABASE_TABLE_GAS + " G INNER JOIN " + DATABASE_TABLE_VEHICLE + " V ON V._id = G.vehicleid" + " "  +
 	 										" LEFT OUTER JOIN " + DATABASE_TABLE_SETUP + " S ON S._id > -1" + " " +
 										     " LEFT OUTER JOIN Gas pG ON G.vehicleid = pG.vehicleid AND pG._id = " +
 										     " (SELECT MAX(_id) _id FROM gas WHERE (vehicleid = G.vehicleid) AND (_id <> G._id) AND (odo_gas < G.odo_gas) AND purchase_date <= " + 
 										     " (SELECT MAX(purchase_date) Expr1 FROM gas WHERE (purchase_date <= G.purchase_date) AND (vehicleid = G.vehicleid)))" + 
 										     " WHERE G." + KEY_VEHICLEID  + " = ?"		+ " " +
 										     " ORDER BY G." + KEY_VEHICLEID + " DESC, G." + KEY_PURCHASEDATE + " DESC, G." + KEY_ROWID + " DESC"	+ "\t"	, 
 									new String[]{""+vehicleId});
	
	}

	//---------------------------------------------------

	/**
	 * Gets the cSV data.
	 *
	 * @return the cSV data
	 */
	public Cursor getCSVData(){

		// Each trip is paired with the next trip of its vehicle, the one with the smallest
		// odostart above its own. Gas purchases with a reading above this trip's start, and up to
		// the next trip's start, are summed onto this trip. The last trip takes every later
		// purchase. Cost is held as an integer in hundredths, so a stored 1234 exports as 12.34.
		// The inner join on the setup row with _id 1 means no rows are returned until a setup has
		// been saved. Unit system 0 is labelled l/100km and any other value mpg. date() cuts trip
		// and acquired dates to the day.
		String sql ="SELECT date(t." + KEY_TRIPDATE + ") as tripdate, " + 
				"t." + KEY_ODOSTART + ", " + 
				"t." + KEY_ODOEND + ", " + 
				"coalesce(t." + KEY_ODOEND + " - t." + KEY_ODOSTART + ", '') as " + KEY_DISTANCE + ", " + 
				"t." + KEY_ISBUSINESS + ", " + 
				"coalesce(t." + KEY_CATEGORY + ", '') AS category, " + 
				"coalesce(t." + KEY_COMMENT + ", '') as trip_comment, " + 
				"coalesce(v." + KEY_NAME + ", '') AS vehicle_name, " + 
				"coalesce(v." + KEY_COMMENT + ", '') AS vehicle_comment, " + 
				"coalesce(v." + KEY_ANNUALLIMIT + ", '') as annual_mileage_limit, " + 
				"coalesce(date(v." + KEY_ACQUIREDDATE + ") , '') as vehicle_acquired_date, " + 
				"coalesce(round(sum(g." + KEY_QUANTITY + "), 3), '') as gas_purchase_quantity, " +
				"coalesce(round(sum(CAST(g." + KEY_COST + " AS REAL))/100, 2), '') as gas_purchase_cost, " +
				"case when s." + KEY_UNIT_SYSTEM_ID + "=0 then 'l/100km' else 'mpg' end as unit_system" + " " +
				" FROM " + DATABASE_TABLE_TRIP + " t" +
				" LEFT JOIN " + DATABASE_TABLE_TRIP + " nt" +
				" ON t." + KEY_VEHICLEID + " = nt." + KEY_VEHICLEID +
				" AND nt." + KEY_ROWID + " = (SELECT " + KEY_ROWID + 
				" FROM " + DATABASE_TABLE_TRIP + " WHERE (" + KEY_VEHICLEID + " = t." + KEY_VEHICLEID + ") AND (" + KEY_ROWID + " <> t." + KEY_ROWID + ") AND (" + KEY_ODOSTART + " > t." + KEY_ODOSTART + ") AND " + KEY_ODOSTART + " = " + "(SELECT MIN(" + KEY_ODOSTART + ")" + " FROM " + DATABASE_TABLE_TRIP + " WHERE (" + KEY_ODOSTART + " > t." + KEY_ODOSTART + ") AND (" + KEY_VEHICLEID + " = t." + KEY_VEHICLEID + ")" + " ))" +		
				" INNER JOIN " + DATABASE_TABLE_VEHICLE + " v" + " ON t." + KEY_VEHICLEID + " = v." + KEY_ROWID +
				" LEFT OUTER JOIN " + DATABASE_TABLE_GAS + " g" + " ON g." + KEY_VEHICLEID + " = v." + KEY_ROWID +
							" AND g." + KEY_ODOGAS + " > t." + KEY_ODOSTART +
							" AND (g." + KEY_ODOGAS + " <= nt." + KEY_ODOSTART + " or nt." + KEY_ODOSTART + " is null)" +
				" INNER JOIN " + DATABASE_TABLE_SETUP + " s ON s." + KEY_ROWID + " = 1" +
				" GROUP BY t." + KEY_TRIPDATE + ", " +
				"t." + KEY_ODOSTART + ", " + 
				"t." + KEY_ODOEND + ", " + 
				"t." + KEY_ISBUSINESS + ", " + 
				"t." + KEY_CATEGORY + ", " + 
				"t." + KEY_COMMENT + ", " + 
				"v." + KEY_NAME + ", " + 
				"v." + KEY_COMMENT + ", " + 
				"v." + KEY_ANNUALLIMIT + ", " + 
				"v." + KEY_ACQUIREDDATE + ", " + 
				"unit_system" +
				" ORDER BY v."					+ KEY_ROWID + ", " +
				"t."							+ KEY_TRIPDATE + " desc, " +
				"t." 							+ KEY_ROWID + " desc";
		return db.rawQuery(sql, null);

	}
	
	//-----------------------------------------------
	
	/**
	 * Gets the gas purchase.
	 *
	 * @param rowId the row id
	 * @return the gas purchase
	 * @throws SQLException the sQL exception
	 */
	public Cursor getGasPurchase(long rowId) throws SQLException {
		
		Cursor mCursor =

				db.query(true, DATABASE_TABLE_GAS, new String[] {
						KEY_VEHICLEID,
						KEY_ODOGAS,
						KEY_QUANTITY,
						KEY_COST,
						KEY_PURCHASEDATE },
				KEY_ROWID + "=" + rowId,
				null,
				null,
				null,
				null,
				null);

		// An unknown id leaves an empty cursor. _id is not among the columns returned.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	//-----------------------------------------------

	/**
	 * Update gas purchase.
	 *
	 * @param rowId the row id
	 * @param vehicleId the vehicle id
	 * @param purchaseDate the purchase date
	 * @param quantity the quantity
	 * @param odoGas the odo gas
	 * @param cost the cost
	 * @return true, if successful
	 */
	public boolean updateGasPurchase(long rowId, long vehicleId, Date purchaseDate, float quantity, int odoGas, long cost) {
		
		ContentValues args = new ContentValues();
		args.put(KEY_VEHICLEID, vehicleId);
		args.put(KEY_ODOGAS, odoGas);
		args.put(KEY_PURCHASEDATE, dateFormat.format(purchaseDate));
		args.put(KEY_QUANTITY, quantity);
		args.put(KEY_COST, cost);
		
		return db.update(DATABASE_TABLE_GAS, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	// -----------------------------------------------

	/**
	 * Insert or update setup.
	 *
	 * @param setup the setup
	 * @return true, if successful
	 */
	public boolean insertOrUpdateSetup(Profile setup){
		boolean result = false;

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_UNIT_SYSTEM_ID, 			setup.getUnitSystem());
		initialValues.put(KEY_MILEAGE_MODE_ID, 			setup.getMileageMode());
		initialValues.put(KEY_MILEAGE_INCREMENT, 			setup.getMileageIncrement());
		initialValues.put(KEY_DEFAULT_CATEGORY_ID, 			setup.getDefaultCategoryId());
		initialValues.put(KEY_EMAIL_ADDRESS, 			setup.getEmail());

		Cursor setupCur =
				db.query(
							true,
							DATABASE_TABLE_SETUP,
							new String[] {
											KEY_UNIT_SYSTEM_ID,
											KEY_MILEAGE_MODE_ID,
											KEY_MILEAGE_INCREMENT,
											KEY_DEFAULT_CATEGORY_ID,
											KEY_EMAIL_ADDRESS
										 },
							KEY_ROWID + "= 1",
							null,
							null,
							null,
							null,
							null);

		if (setupCur != null) {
			// The setup is kept as the single row with _id 1. It is updated when present and
			// inserted otherwise.
			if (setupCur.getCount() > 0)						// if record exist
			{
				// update
				int n = db.update(DATABASE_TABLE_SETUP, initialValues, KEY_ROWID + "= 1", null);

				if (n > 0)
				{
					// successful
					result = true;
				}
			}
			else
			{
				// insert
				long rowId = db.insert(DATABASE_TABLE_SETUP, null, initialValues);

				if (-1 != rowId)								// REMINDER: returns row id or -1 on error
				{
					// successful
					result = true;
				}
			}
			setupCur.close();
		}

		return result;
	}

	// -----------------------------------------------

	/**
	 * Gets the setup.
	 *
	 * @return the setup
	 * @throws SQLException the sQL exception
	 */
	public Cursor getSetup() throws SQLException {
		
		Cursor mCursor =

				db.query(true, DATABASE_TABLE_SETUP, new String[] {
						KEY_UNIT_SYSTEM_ID,
						KEY_MILEAGE_MODE_ID,
						KEY_MILEAGE_INCREMENT,
						KEY_DEFAULT_CATEGORY_ID,
						KEY_EMAIL_ADDRESS },
				KEY_ROWID + "= 1",
				null,
				null,
				null,
				null,
				null);

		// The cursor is empty until a setup has been saved.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	//------------------------------------------------

	/**
	 * Insert category.
	 *
	 * @param category the category
	 * @return the long
	 */
	public long insertCategory(String category){

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_CATEGORY,				category);

		return db.insert(DATABASE_TABLE_CATEGORY, null, initialValues);
	}

	//---------------------------------------------------

	/**
	 * Delete category.
	 *
	 * @param rowId the row id
	 * @return true, if successful
	 */
	public boolean deleteCategory(long rowId){

		return db.delete(DATABASE_TABLE_CATEGORY, KEY_ROWID + "=" + rowId, null) > 0;
	}

	//---------------------------------------------------

	/**
	 * Gets the all categories.
	 *
	 * @return the all categories
	 */
	public Cursor getAllCategories(){

		// Sorting by name makes list positions match categoryIndex.
		return db.query(DATABASE_TABLE_CATEGORY,
				new String[] {
				KEY_ROWID,
				KEY_CATEGORY },
			null,
			null,
			null,
			null,
			"category asc");
	}

	//---------------------------------------------------

	/**
	 * Gets the category.
	 *
	 * @param rowId the row id
	 * @return the category
	 * @throws SQLException the sQL exception
	 */
	public Cursor getCategory(long rowId) throws SQLException {
		
		Cursor mCursor =

				db.query(true, DATABASE_TABLE_CATEGORY, new String[] {
						KEY_ROWID,
						KEY_CATEGORY },
				KEY_ROWID + "=" + rowId,
				null,
				null,
				null,
				null,
				null);

		// An unknown id leaves an empty cursor.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	// ---------------------------------------------------

	/**
	 * Update category.
	 *
	 * @param rowId the row id
	 * @param category the category
	 * @return true, if successful
	 */
	public boolean updateCategory(long rowId, String category) {
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_CATEGORY, category);

		return db.update(DATABASE_TABLE_CATEGORY, initialValues, KEY_ROWID + "=" + rowId, null) > 0;
	}

	// ---------------------------------------------------

	/**
	 * Can delete category. A category can only be deleted if it is not the
	 * default category and it has no trips associated with it.
	 * 
	 * @param category the category
	 * @return true, if the category can be deleted
	 */
	public boolean canDeleteCategory(String category) {
		
		if (DEFAULT_CATEGORY.equals(category)) {
			return false;
		}
		// an unbound parameter is NULL. A null category matches no trip, so it counts 0 and
		// returns true.
		return DatabaseUtils.longForQuery(db, "SELECT count(*) FROM " +
				DATABASE_TABLE_TRIP +
				" WHERE " + KEY_CATEGORY +
				"=?", category == null ? null : new String[] {category}) <= 0;
	}

	// ---------------------------------------------------

	/**
	 * Can delete category. A category can only be deleted if it is not the
	 * default category (default category is category 1) and it has no trips
	 * associated with it.
	 * 
	 * @param rowId the row id
	 * @return true, if the category can be deleted
	 */
	public boolean canDeleteCategory(long rowId) {
		
		// Row 1 is the default category. An unknown rowId makes the subquery NULL, which matches
		// no trip, so true is returned.
		return rowId != 1 && DatabaseUtils.longForQuery(db, "SELECT count(*) FROM " +
				DATABASE_TABLE_TRIP +
				" WHERE " + KEY_CATEGORY +
				"= (SELECT " + KEY_CATEGORY +
				" from " + DATABASE_TABLE_CATEGORY +
				" WHERE " + KEY_ROWID +
				"=" + rowId + ")", null) <= 0;
	}

	// ---------------------------------------------------

	/**
	 * Category exists.
	 *
	 * @param category
	 *            the category
	 * @return true, if successful
	 * @throws SQLException
	 *             the sQL exception
	 */
	public boolean categoryExists(String category) {

		// String.valueOf turns a null argument into the text "null", which is then searched for
		// like any other name.
		return DatabaseUtils.longForQuery(db, "SELECT count(*) FROM " +
				DATABASE_TABLE_CATEGORY +
				" WHERE " + KEY_CATEGORY +
				"=?", new String[] {String.valueOf(category)}) > 0;
	}

	// ---------------------------------------------------

	/**
	 * Get category index
	 *
	 * @param category
	 *            the category
	 * @return the index
	 * @throws SQLException
	 *             the sQL exception
	 */
	public long categoryIndex(String category) {
		// The index is the number of categories sorting before the name, which is its position in
		// the ascending list from getAllCategories. Example: with Business, Commute and Personal,
		// Commute gives 1. A name not in the table gets the position it would take.
		return DatabaseUtils.longForQuery(db, "select COUNT(0) from " +
											DATABASE_TABLE_CATEGORY +
											" where " +
											KEY_CATEGORY +
											" < ?", new String[] {String.valueOf(category)});
	}

	// ---------------------------------------------------

	/**
	 * Get category index
	 *
	 * @param categoryId
	 *            the category ID
	 * @return the index
	 * @throws SQLException
	 *             the sQL exception
	 */
	public long categoryIndex(int categoryId) {
		// An unknown id makes the subquery NULL, so no row compares lower and 0 is returned.
		return DatabaseUtils.longForQuery(db,
				"select count(0) from " +
				DATABASE_TABLE_CATEGORY +
				" where " +
				KEY_CATEGORY +
				" < (select " + KEY_CATEGORY +
				" from " + DATABASE_TABLE_CATEGORY +
				" where " + KEY_ROWID +
				" = " + categoryId + ")", null);
	}

	//=======================================================================

	/**
	 * Delete all trips.
	 *
	 * @return true, if successful
	 */
	public boolean deleteAllTrips(){

		// False on an already empty table.
		return db.delete(DATABASE_TABLE_TRIP, null, null) > 0;
	}

	//---------------------------------------------------

	/**
	 * Delete all gas purchases.
	 *
	 * @return true, if successful
	 */
	public boolean deleteAllGasPurchases(){

		// False on an already empty table.
		return db.delete(DATABASE_TABLE_GAS, null, null) > 0;
	}

	//=======================================================================
	//=======================================================================
	// End SQL Transactions for the interface +++++++++++++++++++++++++++++++++
	//=======================================================================
	//=======================================================================

	/**
	 * Database Helper
	 * 
	 * The private sub-class used to create and update the database itself
	 * according to the application version.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{

		/**
		 * Instantiates a new database helper.
		 *
		 * @param context the context
		 */
		DatabaseHelper(Context context)
		{
			// DATABASE_VERSION is compared with the version stored in the file. A lower stored
			// version triggers onUpgrade.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		//---------------------------------------------------

		@Override
		public void onCreate(SQLiteDatabase db)
		{

			// onCreate runs only for a new file and builds the current schema directly, so no
			// upgrade statement is needed here.
			db.execSQL(CREATE_TABLE_TRIP);
			db.execSQL(CREATE_TABLE_GAS);
			db.execSQL(CREATE_TABLE_VEHICLE);
			// New setup rows default to MILAGEMODE_LASTPLUSONE, an increment of 1 and category 1.
			db.execSQL(CREATE_TABLE_SETUP);
			db.execSQL(CREATE_TABLE_CATEGORY);
			// This runs right after the create, so the default category takes _id 1.
			// canDeleteCategory(long) and the setup's default_category_id of 1 rely on that.
			db.execSQL(POPULATE_TABLE_CATEGORY);
		}

		//---------------------------------------------------

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)			// called when DATABASE_VERSION is incremented
		{
			// Every upgrade runs the same steps whatever oldVersion is. A step that meets a table
			// or column that already exists throws, is logged and is skipped, and the later steps
			// still run.
			if(newVersion == DATABASE_VERSION) {
				Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

				Upgrade24(db);
			}
		}

		//-----------------------------------------------------

		/**
		 * Upgrade to db v24
		 */
		public void Upgrade24(SQLiteDatabase db){
			// add 'category' table if not already added
			try{
				// These three share one try. When the category table already exists, the default
				// row and the trip category column are skipped along with it.
				db.execSQL(CREATE_TABLE_CATEGORY);
				db.execSQL(POPULATE_TABLE_CATEGORY);
				// add 'category' column if not already added
				db.execSQL(V19TO20UPGRADE_1);
			}
			catch (Exception ex) {
				Log.w(TAG, "V19TO20UPGRADE_1 failed.");
			}
			try {
				// SQLite adds a NOT NULL column only when it has a non-null default. That default
				// also fills the existing setup rows.
				db.execSQL(V21TO23UPGRADE_1a);
				// add profile settings columns
			}
			catch (Exception ex) {
				Log.w(TAG, "V21TO23UPGRADE_1a failed.");
			}

			try {
				db.execSQL(V21TO23UPGRADE_1b);
				// add profile settings columns
			}
			catch (Exception ex) {
				Log.w(TAG, "V21TO23UPGRADE_1b failed.");
			}
			try {
				db.execSQL(V21TO23UPGRADE_1c);
				// add profile settings columns
			}
			catch (Exception ex) {
				Log.w(TAG, "V21TO23UPGRADE_1c failed.");
			}
		}

	}   //  End DatabaseHelper class

	//===========================================================================


}   //  End DBAdapter class
