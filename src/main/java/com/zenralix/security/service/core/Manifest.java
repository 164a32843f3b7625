package com.zenralix.security.service.core;

/**
 * Wrapper class for AndroidManifest.xml
 * 
 */
public final class Manifest {
	public final static class permission {
		/**
		 * Allows an application to read and write the permission manager
		 */
		public static final String READ_AND_WIRTE_PERMISSION_MANAGER = "miui.permission.READ_AND_WIRTE_PERMISSION_MANAGER";
		
	}

}
