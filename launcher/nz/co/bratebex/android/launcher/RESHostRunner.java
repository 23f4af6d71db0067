package nz.co.bratebex.android.launcher;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the app's host, with the app's own Apache HttpClient 4.5: android-all holds a few
 * old org.apache.http classes that would otherwise be loaded in their place and break https
 * ("SSLSocketFactory does not implement SchemeSocketFactory").
 */
public class RESHostRunner extends RobolectricTestRunner {

	public RESHostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http")
				.build();
	}
}
