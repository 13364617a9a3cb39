package com.ib.push;

/**
 * Settings of the push registration, handed to BaseRegistrationService.requestRegistration.
 */
public class PushSettings {
}
