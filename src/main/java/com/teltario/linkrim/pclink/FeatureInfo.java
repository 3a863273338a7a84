package com.teltario.linkrim.pclink;

/**
 * Fixed feature mask and protocol version reported by this build.
 */
public class FeatureInfo {
    // Bit mask of the features this build supports
    private static final int SUPPORTED_FEATURES = 1920;
    
    private static final int VERSION = 1;
    
    public static final int getVersion(){
    	return VERSION;
    }
    
    public static int getSupportedFeatures() {
		return SUPPORTED_FEATURES;
	}
}
