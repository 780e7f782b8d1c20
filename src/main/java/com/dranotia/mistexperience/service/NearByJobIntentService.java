package com.dranotia.mistexperience.service;

/**
 * The service that androidx.core.app.NearByJobIntentService queues its work for: that class's
 * found/lost handling, registered in the manifest.
 */
public class NearByJobIntentService extends androidx.core.app.NearByJobIntentService {
}
