/*
 * Reports whether the GPS location provider is enabled as 1 or 0. When asked to switch, it opens
 * the system location settings rather than changing GPS itself. The constructor registers a
 * receiver for android.location.PROVIDERS_CHANGED, and each such broadcast, like each onResume,
 * re-reads the state through LocationUtil and passes it to the notifier. A new state therefore
 * arrives only after the user acts in the settings screen and the broadcast fires.
 */
package com.torbedor.shell.adapters.wireless;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.torbedor.util.LocationUtil;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;

class GPSTracker extends WirelessTrackerBase {
    private static Logger logger = Loggers.getLogger(GPSTracker.class);
    private LocationManager locationManager;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            logger.d("received intent " + intent);
            notifyState();
        }
    };

    private void notifyState() {
        notifier.notifyChange(getState());
    }

    /**
     * Set from the constructor argument; used for the feature check, for starting the settings
     * activity and for the provider query.
     */
    private Context context;

    public GPSTracker(Context context, Notifier notifier) {
        super(context, notifier);
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.location.PROVIDERS_CHANGED");
        addReceiver(receiver, filter);
    }

    public boolean isSupported() {
        boolean supported = false;
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            //disable GPS on Ramosi10 devices
            String device = Build.DEVICE;
            // These device names report unsupported even when the GPS feature is present.
            boolean isRamosi = "Ramosi10".equals(device);
            //disable GPS on 3GDi10 devices
            boolean is3GDi10 = "3GDi10".equals(device);

            if (!isRamosi && !is3GDi10) {
                supported = true;
            }
        }
        return supported;
    }

    public boolean switchWirelessState(int newState) {
        // we don't really control GPS state, open OS settings
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        notifyState();
    }

    private boolean isGPSProviderEnabled() {
        return LocationUtil.isProviderEnabled(context, LocationManager.GPS_PROVIDER);
    }

    public int getState() {
        return (isGPSProviderEnabled()) ? 1 : 0;
    }
}
