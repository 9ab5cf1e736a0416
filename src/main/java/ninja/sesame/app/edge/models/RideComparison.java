/*
 * Stores ride estimates for each of two ride services, keyed first by service type and then by a
 * ride id string. The constructor registers both services with their app package names. Setters
 * create a ride entry for an unseen id and fill in one field, while getters read a field back or
 * return a fallback when the id is absent. resetRideIds empties one service's rides before a new
 * batch is stored.
 */
package ninja.sesame.app.edge.models;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import ninja.sesame.app.edge.R;
import app.core.App;

public class RideComparison {
    /**
     * The constructor adds an entry for each enum constant, so a lookup with a non-null
     * ServiceType never returns null; a null key makes TreeMap throw.
     */
    private Map<ServiceType, RideService> services = new TreeMap<>();
    private class RideService {
        public String pkgName;
        public Map<String, Ride> rideList = new TreeMap<>();
    }
    private class Ride {
        /**
         * Stays null until set, so a ride created only through another setter reports null here
         * rather than the not-available text.
         */
        public String displayLabel;
        public String priceMul = "";
        /**
         * -1 marks an unset ETA, the same value getRideEta returns for an unknown id.
         */
        public int eta = -1;
    }

    public enum ServiceType {
        LYFT, UBER
    }

    public RideComparison() {
        RideService lyft = new RideService();
        lyft.pkgName = "me.lyft.android";
        services.put(ServiceType.LYFT, lyft);

        RideService uber = new RideService();
        uber.pkgName = "com.ubercab";
        services.put(ServiceType.UBER, uber);
    }

    public String getRideDisplayLabel(ServiceType serviceType, String id) {
        Ride ride = services.get(serviceType).rideList.get(id);
        // An unknown id yields the localized not-available string rather than null.
        if (ride == null) return App.context.getString(R.string.all_na);
        return ride.displayLabel;
    }

    public int getRideEta(ServiceType serviceType, String id) {
        Ride ride = services.get(serviceType).rideList.get(id);
        if (ride == null) return -1;
        return ride.eta;
    }

    public String getRidePriceMul(ServiceType serviceType, String id) {
        Ride ride = services.get(serviceType).rideList.get(id);
        if (ride == null) return App.context.getString(R.string.all_na);
        return ride.priceMul;
    }

    public String[] getRideTypes(ServiceType serviceType) {
        RideService rideService = services.get(serviceType);
        // TreeMap keys come out in ascending string order, so ids "pool" and "black" are returned
        // as ["black", "pool"].
        int setSize = rideService.rideList.keySet().size();
        return rideService.rideList.keySet().toArray(new String[setSize]);
    }

    public ServiceType getServiceType(String pkgName) {
        if (pkgName == null) return null;
        // Keys are visited in enum declaration order, and the first service with a matching
        // package name is returned.
        for (ServiceType serviceType : services.keySet()) {
            if (Objects.equals(services.get(serviceType).pkgName, pkgName)) return serviceType;
        }
        return null;
    }

    public void resetRideIds(ServiceType serviceType) {
        services.get(serviceType).rideList.clear();
    }

    public void setRideDisplayLabel(ServiceType serviceType, String id, String value) {
        RideService rideService = services.get(serviceType);
        Ride ride = rideService.rideList.get(id);
        // The assignment inside put stores the new Ride and keeps a reference to it, so the write
        // below lands on the stored instance.
        if (ride == null) rideService.rideList.put(id, ride = new Ride());
        ride.displayLabel = value;
    }

    public void setRideEtaSeconds(ServiceType serviceType, String id, int value) {
        RideService rideService = services.get(serviceType);
        Ride ride = rideService.rideList.get(id);
        if (ride == null) rideService.rideList.put(id, ride = new Ride());
        ride.eta = value;
    }

    public void setRidePriceMul(ServiceType serviceType, String id, String value) {
        RideService rideService = services.get(serviceType);
        Ride ride = rideService.rideList.get(id);
        if (ride == null) rideService.rideList.put(id, ride = new Ride());
        ride.priceMul = value;
    }
}
