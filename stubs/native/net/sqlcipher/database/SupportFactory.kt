// Stand-in for SQLCipher's SupportFactory (native library): opens the database through the framework SQLite, unencrypted.
package net.sqlcipher.database

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

/** The passphrase is accepted and not used: the framework SQLite has no encryption. */
class SupportFactory(passphrase: ByteArray) : SupportSQLiteOpenHelper.Factory by FrameworkSQLiteOpenHelperFactory()
