/*
 * Static settings shared by the whole process. verifyUrl stays null until someone sets it, and
 * every token check reads its current value.
 */
package com.obvadex.union.config;

public class SdkConfig {

    /**
     * Prefix of the system properties that switch features on, such as "usdk.debug".
     */
    public static final String flagPrefix = "usdk.";

    /**
     * Address of the union server's token check; the game sets it.
     */
    public static String verifyUrl;
}
