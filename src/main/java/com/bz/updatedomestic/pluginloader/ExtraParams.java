/*
 * Holds one mutable public static string, gameId, readable and writable from any class.
 */
package com.bz.updatedomestic.pluginloader;

public class ExtraParams {
    public static String gameId="145024";
}
