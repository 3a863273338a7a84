// Stand-in for the Google Analytics v3 Android SDK's GAServiceManager: only keeps the dispatch period, dispatches nothing.
package com.google.analytics.tracking.android;

public class GAServiceManager {
    private static GAServiceManager instance;

    int dispatchPeriod;

    public static GAServiceManager getInstance() {
        if (instance == null) {
            instance = new GAServiceManager();
        }
        return instance;
    }

    public void setLocalDispatchPeriod(int dispatchPeriod) {
        this.dispatchPeriod = dispatchPeriod;
    }
}
