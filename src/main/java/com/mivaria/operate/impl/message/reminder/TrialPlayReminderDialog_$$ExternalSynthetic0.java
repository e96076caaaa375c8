package com.mivaria.operate.impl.message.reminder;

/**
 * Declares no members or behaviour of its own.
 */
public class TrialPlayReminderDialog_$$ExternalSynthetic0 {}
