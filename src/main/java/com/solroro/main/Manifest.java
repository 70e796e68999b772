/*
 * Holds a single permission name constant, grouped under a nested permission class.
 */
package com.solroro.main;

public final class Manifest {
    public static final class permission {
		// Permission: BAIDU_LOCATION_SERVICE
		public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
    }
    
}
