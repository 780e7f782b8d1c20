package com.dranotia.android;

/**
 * Checks that the server certificate names the host the client connected to.
 */
class MSTEnv {

    /**
     * True when the common name in the certificate's subject DN is the host, or a wildcard
     * ("*.example") covering exactly one label in front of the rest.
     */
    static boolean isValidHost(String certDN, String host) {
        if (certDN == null || host == null) return false;
        for (String part : certDN.split(",")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length < 2 || !pair[0].trim().equalsIgnoreCase("cn")) continue;
            String cn = pair[1].trim().toLowerCase();
            String h = host.toLowerCase();
            if (cn.startsWith("*.")) {
                int dot = h.indexOf('.');
                return dot > 0 && h.substring(dot + 1).equals(cn.substring(2));
            }
            return cn.equals(h);
        }
        return false;
    }
}
