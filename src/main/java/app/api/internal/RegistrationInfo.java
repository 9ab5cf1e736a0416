/*
 * Holds two public, mutable fields: a DefaultSettings method and a Runnable kept alongside it.
 */
package app.api.internal;

import w1.a_2;

public final class RegistrationInfo {

	public DefaultSettings<a_2.b_2, ?> apiMethod;
	public Runnable unregisterTask;
}
