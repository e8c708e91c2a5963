package com.belnonor.stubs;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, the host of the app here, with the library and the stand-in sensors left
 * uninstrumented: their timeouts and measuring times run on the real clock, not on Robolectric's
 * paused one.
 */
public class SensorTestRunner extends RobolectricTestRunner {

    public SensorTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotInstrumentPackage("com.belnonor.visadroid")
                .doNotInstrumentPackage("com.belnonor.stubs")
                .build();
    }
}
