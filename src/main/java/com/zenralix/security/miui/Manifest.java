package com.zenralix.security.miui;

public final class Manifest {
	public static final class permission {
		public static final String READ_AND_WIRTE_PERMISSION_MANAGER = "miui.permission.READ_AND_WIRTE_PERMISSION_MANAGER";
	}
}
