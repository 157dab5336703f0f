// Stand-in for the ad SDK's initialisation status (the ad SDK is not served): it tells nothing.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
