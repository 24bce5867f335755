package com.dorvitor.lab.device;

/**
 * Only two static switches live here, shared by every caller.
 */
public class CarrierNameResolver {
    // Test and offline builds turn these on; the shipped library keeps them off.
    public static boolean isTest = false, isOffline = false;
}
