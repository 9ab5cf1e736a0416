/*
 * Package name and optional class name pair used for matching; null inputs become empty strings,
 * and an empty class name matches any class in the package.
 */
package ninja.sesame.app.edge.models;

public class PackageClass {
	public String className, packageName;

	public PackageClass(String packageName, String className) {
		this.packageName = (packageName == null ? "" : packageName);
		this.className = (className == null ? "" : className);
	}

	public boolean match(String packageName, String className) {
		if (this.className.isEmpty()) {
			return this.packageName.equals(packageName);
		}

		return this.packageName.equals(packageName) && this.className.equals(className);
	}

	@Override
	public String toString() {
		return "PackageClass{packageName='" + packageName + "', className='" + className + "'}";
	}
}
