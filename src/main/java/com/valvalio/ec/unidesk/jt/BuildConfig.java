package com.valvalio.ec.unidesk.jt;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
