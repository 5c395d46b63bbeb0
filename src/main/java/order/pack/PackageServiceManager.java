/*
 * Lets the service layout remove services and switch detailed flight display.
 */
package order.pack;

public interface PackageServiceManager {
	void removePackageService(PackageService service);
	
	boolean isFlightDetailed();
	void setFlightDetailed(boolean detailed);
}
