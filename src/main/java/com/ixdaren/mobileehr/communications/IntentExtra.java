/*
 * Holds the string keys for Android Intent extras, each prefixed with a package-qualified name so
 * they do not clash with other apps' keys.
 */
package com.ixdaren.mobileehr.communications;

public final class IntentExtra {

    public static final String AnswerGroupID = "com.ixdaren.mobileehr.IntentExtra.AnswerGroupID";
    public static final String GroupName = "com.ixdaren.mobileehr.IntentExtra.GroupName";
    public static final String QuestionName = "com.ixdaren.mobileehr.IntentExtra.QuestionName";
    public static final String IsReadOnly = "com.ixdaren.mobileehr.IntentExtra.IsReadOnly";
    public static final String Filename = "com.ixdaren.mobileehr.IntentExtra.Filename";

    /**
     * Key for passing a session token through an Intent.
     */
    public static final String SESSION_TOKEN = "com.ixdaren.mobileehr.IntentExtra.SESSION_TOKEN";
}
