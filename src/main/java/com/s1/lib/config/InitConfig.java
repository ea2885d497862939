package com.s1.lib.config;

/**
 * The config.data file in the app's own files folder: {"pf": n}. A pf of -1, or none, or a file
 * that does not parse, leaves the platform to the settings.
 */
public class InitConfig {

    public int pf = -1;
}
