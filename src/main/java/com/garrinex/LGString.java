/*
 * Constants for the user agent, home page address base and app name.
 */
package com.garrinex;

class LGString {
    static final String USER_AGENT = "enter2winAPP";
    static final String APP_URL = "https://app-home.example/appHome-net.php?id=";
    static final String APP_NAME = "Enter to Win";
}
