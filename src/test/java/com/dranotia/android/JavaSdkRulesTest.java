/*
 * Checks two rules on their own, with no server: MSTEnv.isValidHost deciding whether a certificate
 * subject fits a host, and MistBleParser.parse turning a scan record into an advertisement or
 * null.
 */
package com.dranotia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the engine's jobs rest on: whose certificate the socket accepts, which adverts count. */
@RunWith(RobolectricTestRunner.class)
public class JavaSdkRulesTest {

    @Test
    public void onlyACertificateOfTheHostsDomainIsAccepted() {
        // A subject naming another host is refused even though the rest of the subject matches.
        assertFalse(MSTEnv.isValidHost("cn=stand-in.example, o=vendor systems, c=us", "ws-prod.example"));
        // A wildcard common name covers a host one label below it.
        assertTrue(MSTEnv.isValidHost("cn=*.example, o=vendor systems", "ws-region-e.example"));
        // A name that only starts with the host and then goes on is refused, so the match is not a
        // prefix test.
        assertFalse(MSTEnv.isValidHost("cn=ws-prod.example.evil, o=vendor systems", "ws-prod.example"));
        assertFalse(MSTEnv.isValidHost("o=vendor systems", "ws-prod.example"));
    }

    @Test
    public void eddystoneUidsKeepNamespaceAndInstanceAndOtherAdvertsAreIgnored() {
        MistBleAdvertisement uid = MistBleParser.parse(new MistBleScanRecord(MSTCentralManagerJobsTest.eddystone()));
        assertEquals(MistBleAdvertisement.BeaconType.EDDYSTONE_UID, uid.beaconType);
        assertEquals("90f09b7f971a47f5a86d", uid.namespace);
        assertEquals("010001000000", uid.instance);
        assertEquals("90f09b7f-971a-47f5-a86d-010001000000", uid.uuid);
        // A record that is no Eddystone UID advert parses to null, so callers must check the
        // result before use.
        ScanRecord name = ScanRecord.parseFromBytes(new byte[]{2, 1, 6, 5, 9, 'T', 'i', 'l', 'l'});
        assertNull(MistBleParser.parse(new MistBleScanRecord(new ScanResult(null, name, -60, 0))));
    }
}
