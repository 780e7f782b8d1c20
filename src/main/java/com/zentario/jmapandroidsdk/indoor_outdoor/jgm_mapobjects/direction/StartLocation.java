package com.zentario.jmapandroidsdk.indoor_outdoor.jgm_mapobjects.direction;

/**
 * The StartLocation of a directions Step, as Gson reads it; nothing in the SDK reads its parts.
 */
public class StartLocation {
}
