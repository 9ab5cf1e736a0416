/*
 * Plain data model for an info card template: its id, click intent, content layout and elements,
 * flags for once-only, upgrade-only and install-only display, and nested display conditions that
 * default to -1 or null.
 */
package ninja.sesame.app.edge.models;

public class InfoCardTemplate {

	public static class DisplayConditions {
		public int afterLinkCount = -1;
		public long afterInstall = -1L;
		public int afterTimeOfDay = -1;
		public String afterFirstDeepLink = null;
		public String[] afterFirstUse = null;
		public String[] notIfShowing;
	}

	public static class ContentElement {
		public String id;
		public String type;
		public String src;
	}

	public String id;
	public String onClickIntent;
	public boolean displayOnce = true;
	public String contentLayout;
	public boolean upgradeOnly = false;
	public boolean installOnly = false;
	public ContentElement[] content;

	public DisplayConditions displayConditions;
}
