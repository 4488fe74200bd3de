package com.jalrarel.soltelio;

public final class Manifest {

	/**
	 * Permission Constants
	 */
	public static final class permission {
		/**
		 * The permission name for receiving Google Cloud Messaging.
		 */
		public static final String C2D_MESSAGE = ".permission.C2D_MESSAGE";
	}
}
