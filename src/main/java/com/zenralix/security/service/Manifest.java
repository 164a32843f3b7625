package com.zenralix.security.service;

public final class Manifest {
	public final static class permission {
		
		public final static String READ_AND_WIRTE_PERMISSION_MANAGER = "miui.permission.READ_AND_WIRTE_PERMISSION_MANAGER";
	}
}
