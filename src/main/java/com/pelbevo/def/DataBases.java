/*
 * Holds SQL text that creates two tables; the strings only take effect when some caller executes
 * them.
 */
package com.pelbevo.def;

import android.provider.BaseColumns;

public final class DataBases { 
   	public static final class CreateDB implements BaseColumns{ 
    	public static final String ACTION_CREATE =
            "create table "+"actionstate"+" ("+"ID"+" integer primary key autoincrement, "
            + "AID" + " integer)"; 
    	/**
    	 * FID is the autoincrement key of FILE; the five other columns are plain integers with no
    	 * constraints.
    	 */
    	public static final String FILE_CREATE =
                "create table "+"FILE"+" ("+"FID"+" integer primary key autoincrement, "
                + "TYPE" + " integer, "
                + "ID" + " integer, "
                + "SID" + " integer, "
                + "FILEVER" + " integer, "
                + "NUMBER" + " integer)";
   	} 
}
