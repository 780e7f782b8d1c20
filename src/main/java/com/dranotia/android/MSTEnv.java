/*
 * Checks a certificate subject against a host name. It reads the subject DN, finds its first CN
 * attribute and compares that with the host; null input or a DN without a CN gives false.
 */
package com.dranotia.android;

/**
 * Checks that the server certificate belongs to the host the client connected to.
 */
class MSTEnv {

    /**
     * True when the common name in the certificate's subject DN equals the host, or is a wildcard
     * for the host's domain: each less its first label ("ws-prod.example" and "*.example" both give "example").
     */
    static boolean isValidHost(String certDN, String host) {
        if (certDN == null || host == null) return false;
        for (String part : certDN.split(",")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("cn")) {
                String cn = pair[1].trim();
                // Only the first CN counts, since this return ends the scan even on a mismatch. A
                // wildcard covers one label: "*.a.b" matches "x.a.b" but not "y.x.a.b".
                return cn.equalsIgnoreCase(host)
                        || (cn.startsWith("*.") && domain(cn).equalsIgnoreCase(domain(host)));
            }
        }
        return false;
    }

    private static String domain(String name) {
        return name.substring(name.indexOf('.') + 1);
    }
}
