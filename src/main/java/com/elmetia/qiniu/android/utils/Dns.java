/*
 * Resolves a host name to IP address strings through the system resolver, and returns an empty
 * array when the name cannot be resolved.
 */
package com.elmetia.qiniu.android.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class Dns {
    public static String[] getAddresses(String domain) {
        InetAddress[] addrs;
        try {
            addrs = InetAddress.getAllByName(domain);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return new String[0];
        }

        String[] res = new String[addrs.length];

        for (int i = 0; i < res.length; i++) {
            res[i] = addrs[i].getHostAddress();
        }

        return res;
    }

    /**
     * Returns the first resolved address, or null when there is none.
     */
    public static String getAddress(String domain) {
        String[] ips = getAddresses(domain);
        return (ips == null || ips.length == 0) ? null : ips[0];
    }

    /**
     * Joins all resolved addresses with semicolons, so two addresses give "first;second".
     */
    public static String getAddressesString(String domain) {
        return StringUtils.join(getAddresses(domain), ";");
    }
}
