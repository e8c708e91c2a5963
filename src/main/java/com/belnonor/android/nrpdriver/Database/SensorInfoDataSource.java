/*
 * Moves sensor records between SensorInfo objects and the sensor_list table that SQLiteHelper
 * creates and upgrades. The constructor only builds the helper, so open() must run before
 * saveSensorInfo, findSensor or updateSensor, because those use the database field, which is null
 * until then. createValues and cursorToSensorInfo are mirror images: both address columns by their
 * position in SQLiteHelper.COLUMNS, so a field keeps its column only while that array's order
 * stays the same. Inserts, updates and lookups all key on uniqueID, the table's primary key.
 */
package com.belnonor.android.nrpdriver.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belnonor.android.nrpdriver.DataObjects.SensorInfo;
import com.belnonor.android.nrpdriver.DataObjects.SettingsContAv;
import com.belnonor.android.nrpdriver.DataObjects.SettingsTrace;

/**
 * Die Klasse dient zum Lesen und Schreiben von Sensorinformationen in die
 * SQLite-Datenbank
 */
public class SensorInfoDataSource {

    // Klasse welche die SQLLite Datenbank über DB_NAME öffnet und
    // die Spaltenbeschreibung erstellt
    private SQLiteHelper dbHelper;

    // writable database zum schreiben von Sensordaten in der Datenbank
    private SQLiteDatabase database;


    /**
     * Konstruktor der Klasse SensorInfoDataSource
     * @param aContext Zugriffschnittstelle auf Informationen und Umgebungen
     * der Applikation
     */
    public SensorInfoDataSource(Context aContext) {

        // Only the helper is built here; no database is opened or created yet.
        dbHelper = new SQLiteHelper(aContext);
    }

    /**
     * Funktion öffnet die SQLite-Datenbank
     */
    public void open() {

        // The first call creates the table through SQLiteHelper.onCreate, or runs onUpgrade when
        // an existing file still has version 1.
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Funktion schließt die SQLite-Datenbank
     */
    public void close() {

        // The database field is not cleared and still points to the closed database, so open() has
        // to be called again before any further read or write.
        dbHelper.close();
    }

    /**
     * Funktion speichert übergebene SensorInfo Daten in der Datenbank
     *
     * @param aSensorInfo SensorInfo wird in Datenbank abgespeichert
     */
    public void saveSensorInfo(SensorInfo aSensorInfo) {
        // The SensorInfo and both of its settings objects are flattened into one row of 36
        // columns.
        ContentValues values = createValues(aSensorInfo);

        // Because uniqueID is the primary key, inserting an ID that already exists fails.
        // SQLiteDatabase.insert then returns -1 instead of throwing, and that result is ignored
        // here, so existing sensors have to go through updateSensor.
        database.insert(SQLiteHelper.TABLE_SENSOR_LIST, null, values);
    }

    /**
     * Methode sucht einen Sensor mit dem angegebenen RessourceID String in der Datenbank
     * und liefert die Sensorinformationen
     * @param aResourceID String mit ResourceID des Sensors
     * @return SensorInfo des gesuchten Sensors, wenn er in der Datenbank exitiert,
     * ansonsten null
     */
    public SensorInfo findSensor(String aResourceID) {
        SensorInfo erg = null;

        // A null ID skips the query and returns null, the same as an unknown ID.
        if (aResourceID != null) {
            // The ID is bound through the ? placeholder rather than pasted into the SQL text.
            String sql = "SELECT * FROM " + SQLiteHelper.TABLE_SENSOR_LIST + " WHERE " + SQLiteHelper.COLUMNS[0][0] + " = ?;";
            Cursor c = database.rawQuery(sql, new String[] { aResourceID });
            // uniqueID is the primary key, so the count is either 0 or 1.
            if (c.getCount() < 1) {
                erg = null;
            } else {
                // A new cursor sits before the first row, so it must be moved before any column
                // can be read.
                c.moveToFirst();
                erg = cursorToSensorInfo(c);
            }
            // The cursor is closed on both paths. After this, only the copied SensorInfo is
            // returned.
            c.close();

        }

        return erg;
    }

    /**
     * Methode aktualisiert die Sensorinformationen in der Datenbank über den übergeben SensorInfo
     * @param aSensorInfo in Datenbank zu aktualisierende SensorInfo
     */
    public void updateSensor(SensorInfo aSensorInfo)
    {
        ContentValues values = createValues(aSensorInfo);

        // Every column is overwritten, uniqueID included, in each row whose uniqueID matches. If
        // no row matches, update changes nothing, inserts no row, and its returned count of 0 is
        // ignored.
        database.update(SQLiteHelper.TABLE_SENSOR_LIST, values, SQLiteHelper.COLUMNS[0][0] + " = ?;",
                new String[] { String.valueOf(aSensorInfo.getUniqueID()) });
    }

    /**
     * Methode kopiert SensorInfo Daten in Datenbank Values um Datenbank zu Füllen
     * @param aSensorInfo Eingangsdaten für Datenbank
     * @return ContentValues Datenbankdatensatz eines Sensors
     */
    private ContentValues createValues(SensorInfo aSensorInfo)
    {
        // Both settings objects are dereferenced below, so they must not be null.
        SettingsContAv setConv = aSensorInfo.getSettingsContAv();
        SettingsTrace setTrc = aSensorInfo.getSettingsTrace();

        ContentValues values = new ContentValues();

        // Sensor Info:
        values.put(SQLiteHelper.COLUMNS[0][0], aSensorInfo.getUniqueID());
        values.put(SQLiteHelper.COLUMNS[1][0], aSensorInfo.getName());
        // Booleans end up as 1 or 0 in the INTEGER columns, and cursorToSensorInfo turns them back
        // into booleans with a check for greater than 0.
        values.put(SQLiteHelper.COLUMNS[2][0], aSensorInfo.isSelected());
        values.put(SQLiteHelper.COLUMNS[3][0], aSensorInfo.getMeasureMod());

        // Parameter Average Continuously:
        values.put(SQLiteHelper.COLUMNS[4][0], setConv.getFrequency());
        values.put(SQLiteHelper.COLUMNS[5][0], setConv.getFrequencyUnit());
        values.put(SQLiteHelper.COLUMNS[6][0], setConv.getAverageCount());
        values.put(SQLiteHelper.COLUMNS[7][0], setConv.getApertureTime());
        values.put(SQLiteHelper.COLUMNS[8][0], setConv.getApertureTimeUnit());
        values.put(SQLiteHelper.COLUMNS[9][0], setConv.getResultUnit());
        values.put(SQLiteHelper.COLUMNS[10][0], setConv.isUseOffset());
        values.put(SQLiteHelper.COLUMNS[11][0], setConv.getOffset());
        values.put(SQLiteHelper.COLUMNS[12][0], setConv.getOffsetUnit());
        values.put(SQLiteHelper.COLUMNS[13][0], setConv.isUseSParm());
        // The sParam strings fill TEXT NOT NULL columns, so a null string makes the insert or
        // update fail.
        values.put(SQLiteHelper.COLUMNS[14][0], setConv.getsParam());

        // Parameter Trace:
        values.put(SQLiteHelper.COLUMNS[15][0], setTrc.getFrequency());
        values.put(SQLiteHelper.COLUMNS[16][0], setTrc.getFrequencyUnit());
        values.put(SQLiteHelper.COLUMNS[17][0], setTrc.getAverageCount());
        values.put(SQLiteHelper.COLUMNS[18][0], setTrc.getTriggerLevel());
        values.put(SQLiteHelper.COLUMNS[19][0], setTrc.getTriggerLevelUnit());
        values.put(SQLiteHelper.COLUMNS[20][0], setTrc.getTriggerDelay());
        values.put(SQLiteHelper.COLUMNS[21][0], setTrc.getTriggerDelayUnit());
        values.put(SQLiteHelper.COLUMNS[22][0], setTrc.getTraceTime());
        values.put(SQLiteHelper.COLUMNS[23][0], setTrc.getTraceTimeUnit());
        values.put(SQLiteHelper.COLUMNS[24][0], setTrc.getTracePoints());
        values.put(SQLiteHelper.COLUMNS[25][0], setTrc.getTracePointsUnit());
        values.put(SQLiteHelper.COLUMNS[26][0], setTrc.getResultUnit());
        values.put(SQLiteHelper.COLUMNS[27][0], setTrc.isUseOffset());
        values.put(SQLiteHelper.COLUMNS[28][0], setTrc.getOffset());
        values.put(SQLiteHelper.COLUMNS[29][0], setTrc.getOffsetUnit());
        values.put(SQLiteHelper.COLUMNS[30][0], setTrc.isUseSParm());
        values.put(SQLiteHelper.COLUMNS[31][0], setTrc.getsParam());
        values.put(SQLiteHelper.COLUMNS[32][0], setTrc.getDropoutTime());
        // The column name is taken from index 33 as it stands. Only the index links this getter to
        // that column.
        values.put(SQLiteHelper.COLUMNS[33][0], setTrc.getDropoutTimeUnit());

        // Duty Cycle:
        values.put(SQLiteHelper.COLUMNS[34][0], setConv.getDutyCycle());
        // Indices 34 and 35 are the two columns added when the database moves from version 1 to 2.
        values.put(SQLiteHelper.COLUMNS[35][0], setConv.isUseDutyCycle());

        return values;
    }


    /**
     * Methode gibt SensorInfo Daten aus angebener Datenbankzeile zurück
     * @param aCursor Datenbankzeile
     * @return eingelesene SensorInfo
     */
    private SensorInfo cursorToSensorInfo(Cursor aCursor) {

        // The settings are filled through the objects that erg's getters return. This only works
        // if those getters hand out the instances that erg itself keeps.
        SensorInfo erg = new SensorInfo();
        SettingsContAv setConv = erg.getSettingsContAv();
        SettingsTrace setTrc = erg.getSettingsTrace();

        // The columns are looked up by name, and SELECT * guarantees that every column in COLUMNS
        // is present in the cursor.
        erg.setUniqueID(aCursor.getString(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[0][0])));
        erg.setName(aCursor.getString(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[1][0])));
        // Any stored value above 0 counts as true, so 1 gives true and 0 gives false.
        erg.setSelected(aCursor.getInt(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[2][0])) > 0);
        erg.setMeasureMod(aCursor.getInt(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[3][0])));

        // Parameter Average Continuously:
        setConv.setFrequency(aCursor.getFloat(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[4][0])));
        // REAL columns are read with getFloat, which narrows the stored double to float precision.
        setConv.setFrequencyUnit(aCursor.getInt(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[5][0])));
        setConv.setAverageCount(aCursor.getInt(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[6][0])));
        setConv.setApertureTime(aCursor.getFloat(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[7][0])));
        setConv.setApertureTimeUnit(aCursor.getInt(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[8][0])));
        setConv.setResultUnit(aCursor.getInt(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[9][0])));
        setConv.setUseOffset(aCursor.getInt(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[10][0])) > 0);
        setConv.setOffset(aCursor.getFloat(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[11][0])));
        setConv.setOffsetUnit(aCursor.getInt(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[12][0])));
        setConv.setUseSParm(aCursor.getInt(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[13][0])) > 0);
        // The same index order as in createValues must be kept here, or values get swapped between
        // fields.
        setConv.setsParam(aCursor.getString(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[14][0])));

        // Parameter Trace:
        setTrc.setFrequency(aCursor.getFloat(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[15][0])));
        setTrc.setFrequencyUnit(aCursor.getInt(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[16][0])));
        setTrc.setAverageCount(aCursor.getInt(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[17][0])));
        setTrc.setTriggerLevel(aCursor.getFloat(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[18][0])));
        setTrc.setTriggerLevelUnit(aCursor.getInt(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[19][0])));
        setTrc.setTriggerDelay(aCursor.getFloat(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[20][0])));
        setTrc.setTriggerDelayUnit(aCursor.getInt(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[21][0])));
        setTrc.setTraceTime(aCursor.getFloat(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[22][0])));
        setTrc.setTraceTimeUnit(aCursor.getInt(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[23][0])));
        setTrc.setTracePoints(aCursor.getInt(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[24][0])));
        setTrc.setTracePointsUnit(aCursor.getInt(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[25][0])));
        setTrc.setResultUnit(aCursor.getInt(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[26][0])));
        setTrc.setUseOffset(aCursor.getInt(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[27][0])) > 0);
        setTrc.setOffset(aCursor.getFloat(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[28][0])));
        setTrc.setOffsetUnit(aCursor.getInt(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[29][0])));
        setTrc.setUseSParm(aCursor.getInt(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[30][0])) > 0);
        setTrc.setsParam(aCursor.getString(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[31][0])));
        setTrc.setDropoutTime(aCursor.getFloat(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[32][0])));
        // Unit fields are restored as the plain integers that createValues stored.
        setTrc.setDropoutTimeUnit(aCursor.getInt(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[33][0])));

        // Duty Cycle:
        setConv.setDutyCycle(aCursor.getFloat(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[34][0])));
        // Rows that were migrated from version 1 got DEFAULT 0 for both columns, so they come back
        // as a duty cycle of 0 with the duty cycle switched off.
        setConv.setUseDutyCycle(aCursor.getInt(aCursor.getColumnIndex(SQLiteHelper.COLUMNS[35][0])) > 0);

        // The result is a complete SensorInfo built only from this one cursor row. It is
        // independent of the cursor, which findSensor then closes.
        return erg;
    }
}
