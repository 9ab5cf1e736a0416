/*
 * Subclasses Compat in the compat2 package without adding or overriding any members.
 */
package app.compat2;

import app.compat.Compat;

public class LegacyCompat extends Compat {}
