/*
 * Holds a fixed list of package names and answers whether a given package and class pair matches
 * any of them. Every entry has a null class, which PackageClass turns into an empty string. As a
 * result each match compares the package name alone and accepts any class name.
 */
package ninja.sesame.app.edge.models;

public class LinkBlacklist {
	private static final PackageClass[] BLACKLIST;

	static {
		BLACKLIST = new PackageClass[] {
				new PackageClass("android", null),
				new PackageClass("com.actionlauncher.playstore", null),
				new PackageClass("com.android.documentsu", null),
				new PackageClass("com.android.keyguard", null),
				new PackageClass("com.android.packageinstaller", null),
				new PackageClass("com.android.phone", null),
				new PackageClass("com.android.providers.downloads", null),
				new PackageClass("com.android.providers.media", null),
				new PackageClass("com.android.systemui", null),
				new PackageClass("com.google.android.inputmethod.latin", null),
				new PackageClass("com.google.android.launcher", null),
				new PackageClass("com.htc.CustomizationSetup", null),
				new PackageClass("com.htc.dotmatrix", null),
				new PackageClass("com.htc.feedback", null),
				new PackageClass("com.htc.launcher", null),
				new PackageClass("com.htc.lockscreen", null),
				new PackageClass("com.htc.reminderview.res", null),
				new PackageClass("com.htc.tetheringguard", null),
				new PackageClass("com.movial.ipservice", null),
				new PackageClass("com.movial.wificall", null),
				new PackageClass("com.nero.android.htc.sync", null),
				new PackageClass("com.nuance.swype.trial", null),
				new PackageClass("com.teslacoilsw.launcher", null)
		};
	}

	/**
	 * The scan stops at the first matching entry. A null packageName matches nothing, because
	 * equals on a non-null entry name returns false for null.
	 */
	public static boolean onList(String packageName, String className) {
		boolean result = false;

		for (int i = 0; i < BLACKLIST.length; i++) {
			if (BLACKLIST[i].match(packageName, className)) {
				result = true;
				break;
			}
		}

		return result;
	}
}
