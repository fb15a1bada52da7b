// Stand-in for the StartApp ads SDK's Ad (stubs/, see README): only the members this app calls.
package com.startapp.android.publish;

public abstract class Ad {
    public enum AdState { UN_INITIALIZED, PROCESSING, READY }

    protected AdState state = AdState.UN_INITIALIZED;

    public AdState getState() {
        return state;
    }

    public boolean isReady() {
        return state == AdState.READY;
    }
}
