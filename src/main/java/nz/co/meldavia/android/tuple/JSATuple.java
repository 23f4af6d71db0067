package nz.co.meldavia.android.tuple;

import java.io.Serializable;

/**
 * An immutable pair of values. Tuples are serializable, so lists of them can be put into
 * bundles and intents as long as both values are serializable too.
 *
 * @param <A> The type of the first value.
 * @param <B> The type of the second value.
 */
public class JSATuple<A, B> implements Serializable {

	private static final long serialVersionUID = 1L;

	// The first value
	private final A mA;

	// The second value
	private final B mB;

	/**
	 * Creates a tuple of the two values.
	 * 
	 * @param a The first value, may be null.
	 * @param b The second value, may be null.
	 */
	public JSATuple(A a, B b) {
		mA = a;
		mB = b;
	}

	/**
	 * @return The first value.
	 */
	public A getA() {
		return mA;
	}

	/**
	 * @return The second value.
	 */
	public B getB() {
		return mB;
	}
}
