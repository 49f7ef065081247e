/*
 * kind selects the test. Kind 0 casts the argument to Resolver.Clip and calls
 * Facebook.isEmptyClip; any other kind casts it to String and calls Hls.isExtinfLine.
 */
package app.valbetro.android;

import java.util.function.Predicate;

public final class PredicateSwitch implements Predicate {
	public final int kind;
	public PredicateSwitch(int kind) {
		this.kind = kind;
	}
	@Override
	public final boolean test(Object key) {
		switch (this.kind) {
		case 0:
			return Facebook.isEmptyClip((Resolver.Clip) key);
		default:
			return Hls.isExtinfLine((String) key);
		}
	}
}
