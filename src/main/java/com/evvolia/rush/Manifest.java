/*
 * Holds the app's permission names as constant strings that code can reference.
 */
package com.evvolia.rush;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE= "com.evvolia.rush.permission.C2D_MESSAGE";
		public static final String INTERACT_ACROSS_USERS_FULL= "android.permission.INTERACT_ACROSS_USERS_FULL";
	}
}
