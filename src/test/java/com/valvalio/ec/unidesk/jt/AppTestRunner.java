/*
 * Adjusts how the Robolectric sandbox class loader is built for each test method. Classes and
 * packages left out of acquisition are loaded by the ordinary test class loader instead of being
 * instrumented per sandbox.
 */
package com.valvalio.ec.unidesk.jt;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Robolectric runner that takes org.apache.http from httpclient, not from android-all's stray copies. */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> c) throws InitializationError {
        super(c);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod m) {
        // Starting from the parent's configuration keeps Robolectric's own defaults. Each call
        // below only adds an exclusion, so removing one puts those classes back under sandbox
        // instrumentation.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(m))
                .doNotAcquirePackage("org.apache.http")
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory") // only to change the cache key
                .doNotAcquirePackage("backend") // one stand-in back end for all sandboxes of the JVM
                .build();
    }
}
