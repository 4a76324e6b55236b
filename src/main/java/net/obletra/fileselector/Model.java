package net.obletra.fileselector;

/**
 * One row of the source list: an icon (-1 for none), its title, and whether it is a group header.
 */
public class Model {

	private int icon;
	private String title;
	private boolean isGroupHeader = false;

	public Model(int icon, String title, boolean isGroupHeader) {
		this.icon = icon;
		this.title = title;
		this.isGroupHeader = isGroupHeader;
	}

	public int getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public boolean isGroupHeader() {
		return isGroupHeader;
	}
}
