package com.belnonor.android.nrpdriver.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Die Klasse SQLiteHelper hilft bei der Erstellung der Sensorenliste in der
 * SQLite-Datenbank
 */
public class SQLiteHelper extends SQLiteOpenHelper {

    public static final String TABLE_SENSOR_LIST = "sensor_list";

    // Version der Datenbank:
    public static final int DB_VERSION = 2;

    // Name der SQlite Datenbank für die die Liste mit Spezifikation der Sensoren:
    public static final String DB_NAME = "sensor_list.db";


    // alle (aktuellen) Spalten, die in der Datenbank abgespeichert sind mit
    // entsprechender Erklärung
    public static final String[][] COLUMNS =
    {
        // Sensor Info:
        { "uniqueID",           "TEXT PRIMARY KEY" },
        { "sensorName",         "TEXT NOT NULL" },
        { "isSelected",         "INTEGER NOT NULL" },
        { "measureMode",        "INTEGER NOT NULL" },

        // Parameter Average Continuously:
        { "avcFrequency",       "REAL NOT NULL" },
        { "avcFrequencyUnit",   "INTEGER NOT NULL" },
        { "avcAverageCount",    "INTEGER NOT NULL" },
        { "avcApertureTime",    "REAL NOT NULL" },
        { "avcApertureTimeUnit","INTEGER NOT NULL" },
        { "avcResultUnit",      "INTEGER NOT NULL" },
        { "avcUseOffset",       "INTEGER NOT NULL" },
        { "avcOffset",          "REAL NOT NULL" },
        { "avcOffsetUnit",      "INTEGER NOT NULL" },
        { "avcUseSParm",        "INTEGER NOT NULL" },
        { "avcSParam",          "TEXT NOT NULL" },

        // Parameter Trace: ("trc")
        { "trcFrequency",       "REAL NOT NULL" },
        { "trcFrequencyUnit",   "INTEGER NOT NULL" },
        { "trcAverageCount",    "INTEGER NOT NULL" },
        { "trcTriggerLevel",    "REAL NOT NULL" },
        { "trcTriggerLevelUnit","INTEGER NOT NULL" },
        { "trcTriggerDelay",    "REAL NOT NULL" },
        { "trcTriggerDelayUnit","INTEGER NOT NULL" },
        { "trcTraceTime",       "REAL NOT NULL" },
        { "trcTraceTimeUnit",   "INTEGER NOT NULL" },
        { "trcTracePoints",     "INTEGER NOT NULL" },
        { "trcTracePointsUnit", "INTEGER NOT NULL" },
        { "trcResultUnit",      "INTEGER NOT NULL" },
        { "trcUseOffset",       "INTEGER NOT NULL" },
        { "trcOffset",          "REAL NOT NULL" },
        { "trcOffsetUnit",      "INTEGER NOT NULL" },
        { "trcUseSParm",        "INTEGER NOT NULL" },
        { "trcSParam",          "TEXT NOT NULL" },
        { "trcDropoutTime",     "REAL NOT NULL" },
        { "trctrcDropoutTimeUnit","INTEGER NOT NULL" },

        // Average Continuously:
        { "avcDutyCycle",       "REAL NOT NULL" },
        { "avcUseDutyCycle",    "INTEGER NOT NULL" }
    };

    /**
     * Konstruktor der Klasse SQLiteHelper
     * @param aContext Zugriffschnittstelle auf Informationen und Umgebungen
     * der Applikation
     */
    public SQLiteHelper(Context aContext)
    {
        // Raising DB_VERSION makes SQLiteOpenHelper call onUpgrade for an existing database on its
        // next open. onCreate runs only when the database file does not exist yet.
        super(aContext, DB_NAME, null, DB_VERSION);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite
     * .SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        try
        {
            db.execSQL(createTableString());
        }
        catch (Exception ex)
        {
            // A failure here is only printed. onCreate still returns normally, so the database is
            // recorded at DB_VERSION and onCreate is not run again for that file.
            System.err.println("Fehler beim Anlegen der Tabelle: " + ex.getMessage());
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite
     * .SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Upgrade DB 1 -> 2: Spalten: avcDutyCycle / avcUseDutyCycle hinzufügen:
        if (newVersion > oldVersion) {
            // Only a version 1 database is migrated; any other old version is left as it is.
            switch (oldVersion) {
                case 1:
                    // Indices 34 and 35 are the last entries of COLUMNS. New columns must be
                    // appended so that these and every index used by SensorInfoDataSource keep
                    // naming the same column. SQLite needs a default when adding a NOT NULL
                    // column; existing rows get 0, read back as duty cycle 0 and use-duty-cycle
                    // off.
                    db.execSQL("ALTER TABLE " + TABLE_SENSOR_LIST + " ADD COLUMN " + COLUMNS[34][0] + " REAL NOT NULL DEFAULT 0");
                    db.execSQL("ALTER TABLE " + TABLE_SENSOR_LIST + " ADD COLUMN " + COLUMNS[35][0] + " INTEGER NOT NULL DEFAULT 0");
                    break;
            }
        }
    }

    /**
     * Methode erstellt den SQL-Befehl zum Anlegen der Tabelle mit allen Spalten
     * @return Beschreibung für alle Spalten
     */
    private String createTableString()
    {

        StringBuilder erg = new StringBuilder();
        erg.append("CREATE TABLE " + TABLE_SENSOR_LIST + "(");

        // Every column is followed by a comma and the last comma is cut off afterwards. For
        // example, two columns give "CREATE TABLE sensor_list(uniqueID TEXT PRIMARY KEY,sensorName
        // TEXT NOT NULL)". An empty COLUMNS would cut the opening bracket instead.
        for (int i = 0; i < COLUMNS.length; i++)
        {
            erg.append(COLUMNS[i][0]);
            erg.append(" ");
            erg.append(COLUMNS[i][1]);
            erg.append(",");
        }

        // letztes Komma entfernen
        erg.setLength(erg.length() - 1);

        erg.append(")");

        return erg.toString();
    }
}
