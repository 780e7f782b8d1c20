package com.dranotia.mistexperience.uberHelp;

/**
 * Carries no data; posting it is itself the signal.
 */
public class UHClearListsEvent {
    public UHClearListsEvent()
    {
        // empty event to trigger clearing of lists
    }
}
