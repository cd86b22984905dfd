/*
 * Supplies the fixed display name of the audio dongle, the same text on every call.
 */
package ru.ixrevia.serdechkotransport.device;

import dongle.api.NameProvider;

/**
 * Display name of the audio dongle.
 */
public class SerdechkoTypeName implements NameProvider {
    @Override
    public String getName() {
        return "ECG Dongle";
    }
}
