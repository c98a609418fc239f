package com.alpha.voicenotification.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the Room implementation of TimerDb, which Room.databaseBuilder loads by name. It creates
 * the ContactName table that DaoAccess_Impl reads and writes, and hands out one DaoAccess_Impl.
 */
public final class TimerDb_Impl extends TimerDb {
    /**
     * Room stores this in the database file and checks it on every open. It is the MD5 of the
     * CREATE TABLE statement of version 1, so a changed schema needs a new hash, version and
     * migration.
     */
    private static final String IDENTITY_HASH = "71520ee966c0a3ce8d99287e0f864285";

    private volatile DaoAccess _daoAccess;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `ContactName` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `isBlacklist` INTEGER NOT NULL, `isSelected` INTEGER NOT NULL, `name` TEXT)");
                // A second insert of a name fails with SQLiteConstraintException, which
                // TimerRepository reports as INSERT_DUPLICATE.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_ContactName_name` ON `ContactName` (`name`)");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `ContactName`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The invalidation tracker reruns the LiveData queries after each write.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }
        }, IDENTITY_HASH);
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        return config.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, "ContactName");
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `ContactName`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(DaoAccess.class, DaoAccess_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public DaoAccess daoAccess() {
        if (_daoAccess != null) {
            return _daoAccess;
        }
        synchronized (this) {
            if (_daoAccess == null) {
                _daoAccess = new DaoAccess_Impl(this);
            }
            return _daoAccess;
        }
    }
}
