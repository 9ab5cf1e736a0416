/*
 * Subclasses CompatService in the compat2 package without adding or overriding any members.
 */
package app.compat2;

import app.service.CompatService;

public class LegacyCompatService extends CompatService {}
