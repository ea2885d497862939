package com.s1.lib.config;

/**
 * The config.data file in ServerConfig.DATA_DIR: {"pf": n}. A pf of -1, or none, leaves the
 * platform to the settings.
 */
public class InitConfig {

    public int pf = -1;
}
