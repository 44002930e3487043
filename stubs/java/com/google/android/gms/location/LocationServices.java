// Stand-in for Google Play services' location API, which asks the Play services app of a
// device; this host has none. Only the members the app calls, answered from the platform's
// LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
