package com.zenravik.a19m.other;

/**
 * App-wide settings. The server's base URL is the system property a19m.baseUrl, read on each
 * call, with http://localhost:8080/api/ as its default. It ends with '/', so callers append the
 * endpoint path.
 */
public class GlobalConfig {
    private static final GlobalConfig INSTANCE = new GlobalConfig();

    private GlobalConfig() {
    }

    public static GlobalConfig getInstance() {
        return INSTANCE;
    }

    public String getBaseUrl() {
        return System.getProperty("a19m.baseUrl", "http://localhost:8080/api/");
    }
}
