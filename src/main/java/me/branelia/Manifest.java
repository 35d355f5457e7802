/*
 * Holds the app's custom push-message permission name as a constant.
 */
package me.branelia;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="me.branelia.permission.JPUSH_MESSAGE";
    }
}
