/*
 * Builds the app's local SQLite schema. onCreate runs one CREATE TABLE IF NOT EXISTS statement per
 * table for a new database. onUpgrade brings databases stamped version 1 or 2 up to
 * DATABASE_VERSION by adding the tables and columns those versions lacked. Both paths share the
 * private column constants, so a column added in one path must also be added in the other, or new
 * and upgraded installs end up with different columns. Only the constructor uses DB_NAME and
 * DATABASE_VERSION; SQLiteOpenHelper then decides which callback runs.
 */
package tw.com.telvavo.u1go;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates and upgrades the "TelvaVo" SQLite database. Every table gets an autoincrement "_id"
 * key, and the column names come from the constants below, so a rename must change the constant,
 * not the SQL text.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * The CREATE statements in onCreate and onUpgrade write table names as literals, while the
	 * ALTER statements in onUpgrade use these constants, so renaming a table means changing both.
	 */
	private static final String _NetTable="NetTable";
	private static final String _FavorTable="FavorTable";
	/**
	 * Column names shared by several tables. For example, _title is used in NetTable, U1Table,
	 * FavorTable, DMTable and iBeaconTable, so changing it renames the column in all five.
	 */
	private static final String _title="title";
	private static final String _start_day="start_day";
	private static final String _end_day="end_day";
	private static final String _content="content";
	private static final String _pic="pic";
	private static final String _picUrl="picUrl";
	private static final String _thumbnailUrl="thumbnailUrl";
	private static final String _thumbnail="thumbnail";

	private static final String _U1Table="U1Table";

	private static final String _couponId="couponId";
	private static final String _serialnumber="serialnumber";
	private static final String _snPic="snPic";
	private static final String _StoreNum="StoreNum";
	private static final String _StoreName="StoreName";
	private static final String _isAddFavor="isAddFavor";
	private static final String _isGetFromBeacon="isGetFromBeacon";
	private static final String _isHidden="isHidden";
	private static final String _isUsed="isUsed";
	private static final String _DMTable="DMTable";
	private static final String _DMPicName="DMPicName";
	private static final String _DMPicNameUrl="DMPicNameUrl";
	private static final String _isDownload="isDownload";
	private static final String _NumOfDM="NumOfDM";
	// mobilecard table
	private static final String _CardTable="mobilecard";
	/**
	 * Public so other classes can name mobilecard columns. DATABASE_CREATE writes these names as
	 * literal SQL instead of using the constants, so a rename here must be repeated in that
	 * string.
	 */
	public static final String KEY_cardName="cardName";
	public static final String KEY_cardIcon="cardIcon";
	public static final String KEY_cardPhone="cardPhone";
	public static final String KEY_cardAddress="cardAddress";
	public static final String KEY_cardEmail="cardEmail";
	public static final String KEY_cardRemark="cardRemark";
	public static final String KEY_cardPicFront="cardPicFront";
	public static final String KEY_cardPicBack="cardPicBack";
	public static final String KEY_cardBarcodeText="cardBarcodeText";
	public static final String KEY_cardBarcodePic="cardBarcodePic";
	private static final String _BonusU1Table="BonusU1Table";
	private static final String _PTL_DATE="PTL_DATE";
	private static final String _PTL_TIME="PTL_TIME";
	private static final String _SL_DATE="SL_DATE";
	private static final String _DEP_NAME="DEP_NAME";
	private static final String _PTL_TYPE="PTL_TYPE";
	private static final String _SL_AMT="SL_AMT";
	private static final String _PNT_CHG="PNT_CHG";
	private static final String _PNT_NEW="PNT_NEW";
	private static final String _REMARK="REMARK";

	private static final String _DeviceId="DeviceId";
	
	private static final String _StoreTable="StoreTable";
	private static final String _pic1="pic1";
	private static final String _pic2="pic2";
	private static final String _pic3="pic3";
	private static final String _StoreDescription="StoreDescription";
	private static final String _StoreTelephone1="StoreTelephone1";
	private static final String _StoreTelephone2="StoreTelephone2";
	private static final String _StoreFloor="StoreFloor";
	private static final String _StoreAddress="StoreAddress";
	private static final String _StoreHours="StoreHours";

	private static final String _iBeaconTable="iBeaconTable";
	private static final String _iBeaconId="iBeaconId";
	private static final String _logiBeaconTable="logiBeaconTable";
	private static final String _StartTime="StartTime";
	private static final String _DurationTime="DurationTime";
	private static final String _isComplete="isComplete";
	private static final String _isUploaded="isUploaded";
	private static final String _iBeaconCatTable="iBeaconCatTable";
	private static final String _iBeaconCatId="iBeaconCatId";
	private static final String _BonusNetTable="BonusNetTable";
	
	private static final String _Order_SN="Order_SN";
	private static final String _Order_Time="Order_Time";
	private static final String _Order_Status="Order_Status";
	private static final String _Order_Exp_Fee="Order_Exp_Fee";
	private static final String _Order_Pay_Fee="Order_Pay_Fee";
	private static final String _Order_Good_Amount="Order_Good_Amount";
	private static final String _Order_Bonus_Money="Order_Bonus_Money";
	private static final String _Order_Bonus_Point="Order_Bonus_Point";
	
	// define variables used to create database
	private static final int DATABASE_VERSION = 3;
	/**
	 * Passed to SQLiteOpenHelper together with DATABASE_VERSION. Raising the version makes the
	 * helper call onUpgrade on devices holding an older stamp, so each raise needs a matching case
	 * there.
	 */
	private static final String DB_NAME = "TelvaVo";
	
	/**
	 * Primary key column name used by every built CREATE statement; the mobilecard SQL spells
	 * "_id" out literally.
	 */
	private static final String KEY_ROWID = "_id";
	/**
	 * Run by onCreate. SQLite does not enforce the VARCHAR lengths here or elsewhere, so longer
	 * strings are stored whole.
	 */
	private static final String DATABASE_CREATE ="create table if not exists mobilecard (_id integer primary key autoincrement, cardName varchar(30), cardIcon varchar(30), cardPhone varchar(25), cardAddress varchar(100), cardEmail varchar(50), cardRemark varchar(400), cardPicFront varchar(25), cardPicBack varchar(25), cardBarcodeText varchar(25), cardBarcodePic varchar(25));";
	
	/**
	 * Nothing is opened here: SQLiteOpenHelper creates or opens the file, and runs onCreate or
	 * onUpgrade, on the first getReadableDatabase or getWritableDatabase call.
	 */
	public DatabaseHelper(Context context){
		
		/* cursorFactory is null, so the default cursor factory is used */
		
		super(context, DB_NAME, null, DATABASE_VERSION);
		
	}
	
	//onCreate is only called if there is no DB
	@Override
	public void onCreate(SQLiteDatabase db) {
		String SQL;
		// IF NOT EXISTS in every statement lets onCreate run against a database that already has
		// some of the tables, as the fallback in onUpgrade does. Existing tables are kept with
		// their rows, without an error.
		SQL = "CREATE TABLE IF NOT EXISTS NetTable ("
				+ KEY_ROWID+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ _title + " VARCHAR(60), "
				+ _start_day + " VARCHAR(60), "
				+ _end_day + " VARCHAR(60),"
				+ _content + " VARCHAR(150),"
				+ _pic + " VARCHAR(50),"
				+ _picUrl + " VARCHAR(50),"
				+ _thumbnailUrl + " VARCHAR(50),"
				+ _thumbnail + " VARCHAR(50)"
				+ ");";
		db.execSQL(SQL);
		
		// U1Table holds FavorTable's coupon fields plus couponId and the isGetFromBeacon and
		// isHidden flags. On a new install the flags have no default, so a row inserted without
		// them holds NULL; an upgrade from version 1 adds isGetFromBeacon and isHidden with
		// DEFAULT 0. A new install puts couponId second, while the upgrade appends it last, so
		// readers must look columns up by name, not position.
		SQL = "CREATE TABLE IF NOT EXISTS U1Table ("
				+ KEY_ROWID+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ _couponId + " VARCHAR(10), "
				+ _title + " VARCHAR(60), "
				+ _start_day + " VARCHAR(60), "
				+ _end_day + " VARCHAR(60),"
				+ _content + " VARCHAR(150),"
				+ _thumbnail + " VARCHAR(50),"
				+ _thumbnailUrl + " VARCHAR(50),"
				+ _serialnumber + " VARCHAR(60),"
				+ _snPic + " VARCHAR(50),"
				+ _pic + " VARCHAR(50),"
				+ _picUrl + " VARCHAR(50),"
				+ _StoreNum + " VARCHAR(10), "
				+ _StoreName + " VARCHAR(60),"
				+ _isAddFavor + " INTEGER"
				+ "," + _isGetFromBeacon + " INTEGER"
				+ "," + _isHidden + " INTEGER"
				+ "," + _isUsed + " INTEGER"
				+ ");";
		db.execSQL(SQL);
		
		SQL = "CREATE TABLE IF NOT EXISTS FavorTable ("
				+ KEY_ROWID+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ _title + " VARCHAR(60), "
				+ _start_day + " VARCHAR(60), "
				+ _end_day + " VARCHAR(60),"
				+ _content + " VARCHAR(150),"
				+ _thumbnail + " VARCHAR(50),"
				+ _thumbnailUrl + " VARCHAR(50),"
				+ _serialnumber + " VARCHAR(60),"
				+ _snPic + " VARCHAR(50),"
				+ _pic + " VARCHAR(50),"
				+ _picUrl + " VARCHAR(50),"
				+ _StoreNum + " VARCHAR(10), "
				+ _StoreName + " VARCHAR(60),"
				+ _isAddFavor + " INTEGER,"
				+ _isUsed + " INTEGER"
				+ ");";
		db.execSQL(SQL);
		
		// isDownload and DMPicNameUrl are also added by the version-1 upgrade, so any further
		// DMTable column must be added both here and in onUpgrade.
		SQL = "CREATE TABLE IF NOT EXISTS DMTable ("
				+ KEY_ROWID+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ _title + " VARCHAR(60), "
				+ _start_day + " VARCHAR(60), "
				+ _end_day + " VARCHAR(60),"
				+ _thumbnail + " VARCHAR(50),"
				+ _DMPicName + " VARCHAR(50),"
				+ _DMPicNameUrl + " VARCHAR(50),"
				+ _isDownload + " INTEGER,"
				+ _NumOfDM + " INTEGER"
				+ ");";
		db.execSQL(SQL);

		db.execSQL(DATABASE_CREATE);
		
		// Every BonusU1Table column, amounts and points included, is VARCHAR and so has text
		// affinity. Numbers are stored as text and compare as strings, so "9" sorts after "10".
		SQL = "CREATE TABLE IF NOT EXISTS BonusU1Table ("
				+ KEY_ROWID+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ _PTL_DATE + " VARCHAR(10), "
				+ _PTL_TIME + " VARCHAR(10), "
				+ _SL_DATE + " VARCHAR(10),"
				+ _DEP_NAME + " VARCHAR(20),"
				+ _PTL_TYPE + " VARCHAR(5),"
				+ _SL_AMT + " VARCHAR(10),"
				+ _PNT_CHG + " VARCHAR(10),"
				+ _PNT_NEW + " VARCHAR(10),"
				+ _REMARK + " VARCHAR(80)"
				+ ");";
		db.execSQL(SQL);
		SQL = "CREATE TABLE IF NOT EXISTS StoreTable ("
				+ KEY_ROWID+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ _StoreNum + " VARCHAR(10), "
				+ _StoreName + " VARCHAR(60), "
				+ _thumbnail + " VARCHAR(50),"
				+ _pic1 + " VARCHAR(50),"
				+ _pic2 + " VARCHAR(50),"
				+ _pic3 + " VARCHAR(50),"
				+ _StoreDescription + " VARCHAR(150),"
				+ _StoreTelephone1 + " VARCHAR(20),"
				+ _StoreTelephone2 + " VARCHAR(20),"
				+ _StoreFloor + " VARCHAR(10),"
				+ _StoreAddress + " VARCHAR(50),"
				+ _StoreHours + " VARCHAR(100)"
				+ ");";
		db.execSQL(SQL);
		SQL = "CREATE TABLE IF NOT EXISTS iBeaconTable ("
				+ KEY_ROWID+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ _StoreNum + " VARCHAR(10), "
				+ _StoreName + " VARCHAR(60), "
				+ _couponId + " VARCHAR(10), "
				+ _title + " VARCHAR(60), "
				+ _iBeaconId + " VARCHAR(100) "
				+ ");";
		db.execSQL(SQL);
		SQL = "CREATE TABLE IF NOT EXISTS logiBeaconTable ("
				+ KEY_ROWID+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ _iBeaconId + " VARCHAR(100), "
				+ _couponId + " VARCHAR(10), "
				+ _serialnumber + " VARCHAR(60),"
				+ _StartTime + " VARCHAR(60),"
				+ _DurationTime + " VARCHAR(60),"
				+ _DeviceId + " VARCHAR(100),"
				+ _isComplete + " INTEGER,"
				+ _isUploaded + " INTEGER"
				+ ");";
		db.execSQL(SQL);
		
		// BonusNetTable and iBeaconCatTable are also created, with the same statements, in
		// onUpgrade, so their column lists must be kept identical in both places.
		SQL = "CREATE TABLE IF NOT EXISTS BonusNetTable ("
				+ KEY_ROWID+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ _Order_SN + " VARCHAR(40), "
				+ _Order_Time + " VARCHAR(40), "
				+ _Order_Status + " VARCHAR(50),"
				+ _Order_Exp_Fee + " VARCHAR(40),"
				+ _Order_Pay_Fee + " VARCHAR(40),"
				+ _Order_Good_Amount + " VARCHAR(40),"
				+ _Order_Bonus_Money + " VARCHAR(40),"
				+ _Order_Bonus_Point + " VARCHAR(40)"
				+ ");";
		db.execSQL(SQL);
		SQL = "CREATE TABLE IF NOT EXISTS iBeaconCatTable ("
				+ KEY_ROWID+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ _StoreNum + " VARCHAR(10), "
				+ _StoreName + " VARCHAR(60), "
				+ _iBeaconCatId + " VARCHAR(10)"
				+ ");";
		db.execSQL(SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Check if old database version is earlier that new version of database
		if (newVersion > oldVersion) {
			// Each case ends in break, so steps do not chain. A version-1 database runs only case
			// 1, which therefore repeats the iBeaconCatTable creation that case 2 does. Traced:
			// going from 1 to 3 adds BonusNetTable, nine columns and iBeaconCatTable, while going
			// from 2 to 3 adds only iBeaconCatTable. Any other old version matches no case and
			// changes nothing.
			switch (oldVersion) {
				case 1:					
					String SQL = "CREATE TABLE IF NOT EXISTS BonusNetTable ("
							+ KEY_ROWID+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ _Order_SN + " VARCHAR(40), "
							+ _Order_Time + " VARCHAR(40), "
							+ _Order_Status + " VARCHAR(50),"
							+ _Order_Exp_Fee + " VARCHAR(40),"
							+ _Order_Pay_Fee + " VARCHAR(40),"
							+ _Order_Good_Amount + " VARCHAR(40),"
							+ _Order_Bonus_Money + " VARCHAR(40),"
							+ _Order_Bonus_Point + " VARCHAR(40)"
							+ ");";
					db.execSQL(SQL);
			        // ALTER TABLE ADD COLUMN throws if the column already exists, so these lines
			        // rely on the version-1 tables lacking them. SQLite appends each new column at
			        // the end, giving existing rows NULL for the VARCHAR columns and 0 for the
			        // DEFAULT 0 ones.
			        db.execSQL("ALTER TABLE " + _iBeaconTable + " ADD COLUMN " + _StoreName + " VARCHAR(60)");
			        db.execSQL("ALTER TABLE " + _iBeaconTable + " ADD COLUMN " + _title + " VARCHAR(60)");
			        db.execSQL("ALTER TABLE " + _iBeaconTable + " ADD COLUMN " + _couponId + " VARCHAR(10)");
			        db.execSQL("ALTER TABLE " + _U1Table + " ADD COLUMN " + _couponId + " VARCHAR(10)");
			        db.execSQL("ALTER TABLE " + _U1Table + " ADD COLUMN " + _isGetFromBeacon + " integer DEFAULT 0");
			        db.execSQL("ALTER TABLE " + _U1Table + " ADD COLUMN " + _isHidden + " integer DEFAULT 0");
			        db.execSQL("ALTER TABLE " + _logiBeaconTable + " ADD COLUMN " + _couponId + " VARCHAR(10)");
			        db.execSQL("ALTER TABLE " + _DMTable + " ADD COLUMN " + _isDownload + " integer DEFAULT 0");
			        db.execSQL("ALTER TABLE " + _DMTable + " ADD COLUMN " + _DMPicNameUrl + " VARCHAR(50)");
			        		
					SQL = "CREATE TABLE IF NOT EXISTS iBeaconCatTable ("
							+ KEY_ROWID+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ _StoreNum + " VARCHAR(10), "
							+ _StoreName + " VARCHAR(60), "
							+ _iBeaconCatId + " VARCHAR(10)"
							+ ");";
					db.execSQL(SQL);
					break;
					
		        case 2:
					SQL = "CREATE TABLE IF NOT EXISTS iBeaconCatTable ("
							+ KEY_ROWID+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ _StoreNum + " VARCHAR(10), "
							+ _StoreName + " VARCHAR(60), "
							+ _iBeaconCatId + " VARCHAR(10)"
							+ ");";
					db.execSQL(SQL);
		        	
		        	break;
							
			}
			
		}else{
	        // Reached when newVersion is not greater than oldVersion. onCreate only adds missing
	        // tables and leaves existing tables and their columns as they are.
	        onCreate(db);
	    }

	}
}
