/*
 * Reports whether a package is installed: it asks the package manager for the package's info and
 * treats NameNotFoundException as not installed.
 */
package com.torvetec.ad.dm.device;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PackageUtil {
	private static PackageUtil instance = null;

	private PackageUtil() {
	}

	public static PackageUtil getInstance() {
		if (instance == null) {
			instance = new PackageUtil();
		}
		return instance;
	}

	public final boolean isInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
