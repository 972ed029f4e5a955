/*
 * Holds the SQL schema of the local analytics database as private strings and hands it out in
 * batches. createTables returns the statements for the base set of tables. The updateV3 to
 * updateV8 functions return the changes for later schema steps, except updateV5, which runs its
 * changes itself. updateV3 and updateV6 inspect the live table first, so their ALTER statements
 * are only returned while the column is still absent. Tables link to each other through projectId
 * and userId columns declared as REFERENCES to projects(_id) and users(_id).
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.database.sqlite.SQLiteDatabase
import android.provider.BaseColumns

/**
 * Implements BaseColumns, whose _ID name matches the _id primary key that every table here
 * declares.
 */
object SQLiteContracts : BaseColumns {

    /**
     * applicationKey is UNIQUE, so a second row with the same key is rejected unless the insert
     * uses a conflict strategy. configuration and isMigrated have defaults, so rows written
     * without them still satisfy NOT NULL.
     */
    private val createTableProjects = """CREATE TABLE IF NOT EXISTS projects (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
applicationKey TEXT NOT NULL UNIQUE,
activeUserId INTEGER,
trackingAvailable INTEGER,
applicationBundle TEXT,
applicationVersion TEXT,
applicationBuildVersion TEXT,
configuration TEXT DEFAULT '{}' NOT NULL,
isReferralSent TEXT,
savedTime INTEGER,
categoriesVersion INTEGER,
isMigrated INTEGER DEFAULT 0 NOT NULL
);"""

    private val createTableReports = """CREATE TABLE IF NOT EXISTS reports (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
userId INTEGER CONSTRAINT reports_users_id_fk REFERENCES users(_id),
packagesJson TEXT,
uuid TEXT DEFAULT '{}' NOT NULL
);"""

    private val createTableEvents = """CREATE TABLE IF NOT EXISTS events (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
userId INTEGER CONSTRAINT events_users_id_fk REFERENCES users(_id),
code TEXT,
eventJson TEXT
);"""

    private val createTableLevelResources = """CREATE TABLE IF NOT EXISTS levelResource (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
userId INTEGER CONSTRAINT levelResource_users_id_fk REFERENCES users(_id),
type INTEGER NOT NULL,
name TEXT,
amount INTEGER NOT NULL
);"""

    private val createTableCurrencyAccrualResources = """CREATE TABLE IF NOT EXISTS currencyAccrualResources (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
userId INTEGER CONSTRAINT currencyAccrualResources_users_id_fk REFERENCES users(_id),
type INTEGER NOT NULL,
name TEXT,
amount INTEGER NOT NULL,
source TEXT,
timestamp INTEGER NOT NULL
);"""


    /**
     * Created without eltenixIdTimestamp and isValid; those columns are added afterwards by
     * updateV3 and updateV6.
     */
    private val createTableDeviceIdentifiers = """CREATE TABLE IF NOT EXISTS deviceIdentifiers (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, 
projectId INTEGER NOT NULL CONSTRAINT identifiers_projects_id_fk REFERENCES projects (_id),
deviceIdentifier TEXT,
previousDeviceIdentifier TEXT,
eltenixId INTEGER,
crossPlatformEltenixId INTEGER,
uuid TEXT
);"""

    private val updateIdentifiersTable = """ALTER TABLE deviceIdentifiers ADD COLUMN eltenixIdTimestamp INTEGER"""
    /**
     * DEFAULT 1 means rows already present when the column is added read back with isValid set to
     * 1.
     */
    private fun updateIdentifiersTableAddIsValidField() = """ALTER TABLE deviceIdentifiers ADD COLUMN isValid INTEGER DEFAULT 1"""

    private val createTableAutoPurchasesMarks = """CREATE TABLE IF NOT EXISTS autoPurchasesMarks (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
projectId INTEGER CONSTRAINT autoPurchasesMarks_projects_id_fk REFERENCES projects(_id),
orderId TEXT
);"""

    private val createSdkToolsTable = """CREATE TABLE IF NOT EXISTS sdkTools (
_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, 
metadata TEXT DEFAULT '[]');"""

    private val createTableAbTestExperiments = """CREATE TABLE IF NOT EXISTS abTestExperiments (
_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, 
projectId INTEGER NOT NULL CONSTRAINT abtest_experiments_state_id_fk REFERENCES projects (_id),
experimentId INTEGER,
creationDate INTEGER, 
updateDate INTEGER, 
completionDate INTEGER, 
isTesting INTEGER DEFAULT 0 NOT NULL, 
parameters TEXT, 
conditions TEXT 
);"""

    /**
     * experimentId here references the _id row key of abTestExperiments, not that table's own
     * experimentId column.
     */
    private val createTableAbTestExperimentsState = """CREATE TABLE IF NOT EXISTS abTestExperimentsState (
_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, 
userId INTEGER CONSTRAINT experimentsStateEntry_users_id_fk REFERENCES users(_id) ,
experimentId INTEGER CONSTRAINT experimentsStateEntry_exp_id_fk REFERENCES abTestExperiments(_id) ,
runAbility TEXT, 
involvement TEXT 
);"""

    private val createTableAbTestsProject = """CREATE TABLE IF NOT EXISTS abTestProject (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
projectId INTEGER NOT NULL CONSTRAINT abTests_id_fk REFERENCES projects (_id),
version INTEGER NOT NULL,
userProperties TEXT
);"""

    private val createTutorialMarks = """CREATE TABLE IF NOT EXISTS tutorialMarkEntry (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
userId INTEGER CONSTRAINT tutorialMarkEntry_users_id_fk REFERENCES users(_id),
step INTEGER
);"""

    private val createTablePeopleCards = """CREATE TABLE IF NOT EXISTS peopleCards (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
userId INTEGER CONSTRAINT peopleCardEntry_users_id_fk REFERENCES  users(_id),
json TEXT DEFAULT '[]',
updated INTEGER DEFAULT 0 NOT NULL,
cleared INTEGER DEFAULT 0 NOT NULL,
changedKeys TEXT
);"""

    private val createTableElteNixUuid = """CREATE TABLE IF NOT EXISTS elteNixUuid (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, 
uuid TEXT
);"""

    private val createTableMessagingCategory = """CREATE TABLE IF NOT EXISTS messagingCategory (
_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, 
identifier TEXT,
buttons TEXT);"""

    private val createSubscriptionTable = """CREATE TABLE IF NOT EXISTS subscriptions (
_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, 
projectId INTEGER NOT NULL CONSTRAINT identifiers_projects_id_fk REFERENCES projects (_id),
alreadySendRestoreEvent INTEGER DEFAULT 0 NOT NULL 
);"""

    private val createTablePaymentMarks = """CREATE TABLE IF NOT EXISTS paymentMarks (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
projectId INTEGER CONSTRAINT realPaymentMarks_projects_id_fk REFERENCES projects(_id),
orderId TEXT
);"""

    private val createTableRemoteConfigParameters = """CREATE TABLE IF NOT EXISTS remoteConfigParameters (
_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, 
projectId INTEGER NOT NULL CONSTRAINT remoteConfigParameters_projects_id_fk REFERENCES projects (_id),
userId INTEGER CONSTRAINT RemoteConfigParameters_users_id_fk REFERENCES users(_id) ,
remoteVersion INTEGER DEFAULT 0 NOT NULL,
defaults TEXT, 
parameters TEXT 
);"""
    /**
     * Covers fourteen tables. abTestProject, abTestExperiments, abTestExperimentsState,
     * autoPurchasesMarks and remoteConfigParameters are only created through updateV4, updateV7
     * and updateV8. Every statement uses IF NOT EXISTS, so running the list against a database
     * that already has some of these tables does not fail.
     */
    internal fun createTables(): List<String> {
        return listOf(
            createTableProjects,
            createTableUsers("users"),
            createTableEvents,
            createTableReports,
            createTableLevelResources,
            createTableCurrencyAccrualResources,
            createTableDeviceIdentifiers,
            createTableElteNixUuid,
            createTablePaymentMarks,
            createTutorialMarks,
            createTablePeopleCards,
            createTableMessagingCategory,
            createSdkToolsTable,
            createSubscriptionTable
        )
    }

    /**
     * Needs deviceIdentifiers to exist, since the query fails on a missing table. The column names
     * come from the cursor's result metadata, so this works even when the table holds no rows, and
     * the cursor is closed before the check. Returning an empty list when eltenixIdTimestamp is
     * already there keeps a repeated run from hitting SQLite's duplicate column error.
     */
    internal fun updateV3(db: SQLiteDatabase): List<String> {
        val columnNames: Array<String>
        db.rawQuery("SELECT * FROM deviceIdentifiers", null).apply {
            columnNames = this.columnNames
            close()
        }
        return if (columnNames.asSequence().contains("eltenixIdTimestamp")) listOf()
        else listOf(
            updateIdentifiersTable
        )
    }

    internal fun updateV4(): List<String> {
        return listOf(
            createTableAbTestsProject,
            createTableAbTestExperiments,
            createTableAbTestExperimentsState
        )
    }

    // Rebuilds the users table without its indexes when any index is present
    internal fun updateV5(db: SQLiteDatabase) {
        db.rawQuery("PRAGMA INDEX_LIST('users')", null).apply {
            var indexName = ""
            if (moveToFirst()) {
                // Only the last name seen is kept, because all that matters afterwards is whether
                // any index row was found.
                do {
                    indexName = getString(getColumnIndex("name"))
                } while (moveToNext())
            }
            close()
            if (indexName.isNotEmpty()) {
                // The order matters: the new table must exist and hold the rows before users is
                // dropped, and the rename then restores the original name. INSERT ... SELECT *
                // copies columns by position, so it relies on users having the same columns, in
                // the same order, as createTableUsers builds. Dropping users also drops its
                // indexes, which is how the rebuilt table ends up without them.
                db.execSQL(createTableUsers("usersTemp"))
                db.execSQL("INSERT INTO usersTemp SELECT * FROM users")
                db.execSQL("DROP TABLE IF EXISTS users")
                db.execSQL("ALTER TABLE usersTemp RENAME TO users")//rename temp table
            }
        }
    }

    /**
     * Same column check as updateV3, here for isValid, so the ALTER is returned only while that
     * column is missing.
     */
    internal fun updateV6(db: SQLiteDatabase): List<String> {
        val columnNames: Array<String>
        db.rawQuery("SELECT * FROM deviceIdentifiers", null).apply {
            columnNames = this.columnNames
            close()
        }
        return if (columnNames.asSequence().contains("isValid")) listOf()
        else listOf(
            updateIdentifiersTableAddIsValidField()
        )
    }

    /**
     * A single CREATE TABLE IF NOT EXISTS, so repeating this step leaves an existing table
     * untouched.
     */
    internal fun updateV7(): List<String> {
        return listOf(
            createTableAutoPurchasesMarks
        )
    }

    /**
     * Like updateV7, repeating this step is harmless because of IF NOT EXISTS.
     */
    internal fun updateV8(): List<String> {
        return listOf(
                createTableRemoteConfigParameters
        )
    }

    /**
     * Takes the table name so that updateV5 can build an identically shaped usersTemp. projectId
     * must be given on every insert, and level falls back to 1.
     */
    private fun createTableUsers(tableName: String) = """CREATE TABLE IF NOT EXISTS $tableName (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
projectId INTEGER NOT NULL CONSTRAINT users_projects_id_fk REFERENCES projects (_id),
level INTEGER DEFAULT 1 NOT NULL,
sessionId INTEGER,
userId TEXT,
previousUserId TEXT,
lastForegroundTime INTEGER,
lastBackgroundTime INTEGER,
isDefaultUser INTEGER,
isResourceAggregationEnable INTEGER 
);"""
}
