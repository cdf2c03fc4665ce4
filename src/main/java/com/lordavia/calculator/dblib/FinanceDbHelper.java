/*
 * SQLiteOpenHelper for finance.db at version 1, shared through a lazily built singleton. onCreate
 * builds four tables and seeds one t_calcu row with the key "__favorite__", which FinanceDao uses
 * to hold favorite currencies as process rows. onUpgrade is empty, so raising databaseVersion
 * leaves the existing schema unchanged.
 */
package com.lordavia.calculator.dblib;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FinanceDbHelper extends SQLiteOpenHelper {

    private static String databaseName = "finance.db";
    private static int databaseVersion = 1;
    private static FinanceDbHelper instance;

    /**
     * Holds the application context rather than the caller's, so the singleton does not keep a
     * shorter-lived context alive.
     */
    public static FinanceDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new FinanceDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    public FinanceDbHelper(Context context) {
        super(context, databaseName, null, databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The unique key allows one row per calculation key, and FinanceDao checks hasCalculation
        // to choose between insert and update.
        db.execSQL("create table t_calcu(_id integer PRIMARY KEY AUTOINCREMENT, "
                + "_calculation_key varchar(50) unique not null ,"
                + "unit_code varchar(50),"
                + "price_type INTEGER,"
                + "rate_type INTEGER,"
                + "create_at INTEGER,"
                + "is_active INTEGER,"
                + "bank_name varchar(50)"
                + ")");

        // Nothing here stops duplicate key and code pairs; only FinanceDao's hasProcess checks
        // prevent them.
        db.execSQL("create table t_calcu_process(_id integer PRIMARY KEY AUTOINCREMENT, "
                + "_calculation_key varchar(50) not null ,"
                + "currency_iso_code varchar(50) not null"
                + ")");

        // bank_name is not unique; FinanceDao.queryBankId takes the first matching row.
        db.execSQL("create table t_bank(_id integer PRIMARY KEY AUTOINCREMENT, "
                + "bank_name varchar(50) not null ,"
                + "last_update_time integer"
                + ")");

        // bank_id is not declared as a foreign key; FinanceDao alone keeps it pointing at
        // t_bank._id.
        db.execSQL("create table t_bank_rate(_id integer PRIMARY KEY AUTOINCREMENT, "
                + "bank_id integer ,"
                + "code_source varchar(50) not null ,"
                + "code_target varchar(50) not null,"
                + "buy_rate number,"
                + "sell_rate number,"
                + "rate_type integer,"
                + "original_value number,"
                + "unit number,"
                + "extra_description varchar(50),"
                + "comparison_buy_rate varchar(50),"
                + "comparison_sell_rate varchar(50)"
                + ")");

        // The seeded row sets only the key and create_at, so all its other columns are null.
        ContentValues v = new ContentValues();
        v.put("_calculation_key", "__favorite__");
        v.put("create_at", System.currentTimeMillis());
        db.insert("t_calcu", null, v);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
