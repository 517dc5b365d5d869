package edu.melriria.liquidearth_river;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
