/*
 * Stand-in for the Realm database (io.realm). Realm's native core cannot run on a desktop JVM, so
 * this is a small in-memory object store with only the members this app calls.
 */
package io.realm;

import java.io.File;

/**
 * Where a Realm lives. The data itself is kept in memory under this path, so a new app data
 * directory (a new install) starts with an empty store. Such a store is created at the current
 * schema, so the schema version and migration are only checked, never needed.
 */
public class RealmConfiguration {
    private static final String DEFAULT_REALM_NAME = "default.realm";

    private final String _path;

    private RealmConfiguration(Builder builder) {
        _path = new File(builder._directory, DEFAULT_REALM_NAME).getAbsolutePath();
    }

    String path() {
        return _path;
    }

    public static class Builder {
        private final File _directory;

        public Builder() {
            File directory = Realm.filesDir();
            if (directory == null)
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            _directory = directory;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0)
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            return this;
        }

        public Builder migration(RealmMigration migration) {
            if (migration == null)
                throw new IllegalArgumentException("A non-null migration must be provided");
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
