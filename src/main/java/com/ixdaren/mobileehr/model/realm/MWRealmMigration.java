/*
 * Upgrades a stored Realm schema one version at a time, using the dynamic schema by class and
 * field name. Each if block handles one version and then increments oldVersion, so the blocks run
 * in sequence: a file at version 4 passes through blocks 4, 5 and 6 in one call. The blocks only
 * create classes or add fields.
 */
package com.ixdaren.mobileehr.model.realm;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

public class MWRealmMigration implements RealmMigration {
public void migrate(DynamicRealm realm,long oldVersion,long newVersion) {
    RealmSchema schema = realm.getSchema();
    if (oldVersion == 0) {
        schema.create("ConnectionInfo").addField("id", int.class, FieldAttribute.PRIMARY_KEY).addField("isServerReachable", boolean.class).addField("hasInternetConnection", boolean.class);
        oldVersion++;
    }
    if (oldVersion == 1) {

        schema.create("SessionCredentials").addField("id", int.class, FieldAttribute.PRIMARY_KEY).addField("practiceName", String.class).addField("email", String.class).addField("password", String.class);
        oldVersion++;

    }
    if (oldVersion == 2) {

        schema.get("ChatSettings").addField("timeZone", String.class);


oldVersion++;
    }
    if (oldVersion == 3) {

        schema.create("MLog").addField("id", long.class, FieldAttribute.PRIMARY_KEY)
                .addField("type", int.class).addField("date", Date.class)
                .addField("msg", String.class).addField("h", double.class)
                .addField("v", double.class).addField("byID", long.class)
                .addField("onID", long.class).addField("sessionToken", String.class);

oldVersion++;
    }
    if (oldVersion == 4) {

        schema.get("SessionCredentials").addField("isAutoLoginEnabled", boolean.class)
                .transform(new RealmObjectSchema.Function() {
                    @Override
                    public void apply(DynamicRealmObject obj) {
                        obj.set("isAutoLoginEnabled", true);
                    }
                });

oldVersion++;
    }


    if (oldVersion == 5) {
        schema.get("ClientInfo").addField("dontAskToAllowNotifications", boolean.class);
        oldVersion++;
    }

    if (oldVersion == 6) {
        // Adds the nullable Long senderID and String senderName columns that ChatMessage declares;
        // as the final step it leaves oldVersion unchanged.
        schema.get("ChatMessage").addField("senderID", Long.class).addField("senderName", String.class);
    }
}

}
