package nz.co.bratebex.android.launcher;

import javax.net.ssl.SSLContext;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the app's host, made fit for https to the stand-in server in two respects:
 * <ul>
 * <li>The app's own Apache HttpClient 4.5 is used: android-all holds a few old org.apache.http
 * classes that would otherwise be loaded in their place and break https ("SSLSocketFactory does
 * not implement SchemeSocketFactory").</li>
 * <li>The JDK's TLS classes, which the stand-in server's https side uses, are set up before
 * Robolectric puts Conscrypt first among the security providers: set up afterwards, they take
 * Conscrypt's EC parameters, which reject some of the JDK's curves, and every handshake fails.</li>
 * </ul>
 */
public class RESHostRunner extends RobolectricTestRunner {

	public RESHostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		try {
			SSLContext.getDefault().createSSLEngine();
		} catch (Exception e) {
			throw new InitializationError(e);
		}
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				// Named once more as a class: Robolectric reuses a sandbox whose configuration is
				// equal, and its equality looks at the classes not acquired, not at the packages.
				.doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
				.build();
	}
}
