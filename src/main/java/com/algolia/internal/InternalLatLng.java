package com.algolia.internal;

public class InternalLatLng {
    public double latitude;
    public double longitude;

    public InternalLatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
