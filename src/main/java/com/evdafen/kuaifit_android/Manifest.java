package com.evdafen.kuaifit_android;

/**
 * This class only contains the declaration of a permission.
 *
 */
public final class Manifest {
	/**
	 * Within this package, an unqualified Manifest resolves to this class rather than
	 * android.Manifest.
	 */
	public static final class permission {
		public static final String MAPS_RECEIVE ="com.evdafen.kuaifit_android.MAPS_RECEIVE";
	}
}
