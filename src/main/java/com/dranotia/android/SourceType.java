package com.dranotia.android;

/**
 * Indicates the type of source of calculated location. It can be either MIST,
 * operating system or stored last known location.<br>
 * It can be a parameter in listeners to indicate whether returned location is
 * calculated by MIST indoor positioning algorithm or Operating System
 * positioning mechanism (GPS, Network etc.) or stored last known location. <br>
 * MISTLAGGY: MIST location that is lagging.<br>
 * MISTUNKNOWNLAG: MIST location is delayed for an unknown reason.
 * 
 */
public enum SourceType {
	/** Identifies MIST as location source */
	MIST,
	/** Identifies Operating System as location source */
	OS,
	/** Identifies Stored as location source */
	LASTKNOWN,
	/** MIST location that is lagging */
	MISTLAGGY,
	/** MIST location is delayed for an unknown reason */
	MISTUNKNOWNLAG
}
