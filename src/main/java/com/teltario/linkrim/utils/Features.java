package com.teltario.linkrim.utils;

public class Features {

    public static int getSupportedFeatures() {
        return 9;
    }
}
