/*
 * Robolectric shadow for JniFactory: the two native methods become Java methods that append their
 * name and arguments to a static list, such as "nativeExit 1", for tests to compare.
 */
package com.solberen.tribedefense;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records the calls into the game's native side. */
@Implements(JniFactory.class)
public class ShadowJniFactory {
	public static final List<String> calls = new ArrayList<String>();

	@Implementation
	protected static void nativeExit(String data) {
		calls.add("nativeExit " + data);
	}

	@Implementation
	protected static void nativeOnIapActionSuccess(int itemId, String data) {
		calls.add("nativeOnIapActionSuccess " + itemId + " " + data);
	}
}
