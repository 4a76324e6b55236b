package net.syterio.bean;

/**
 * A user-defined file type: its menu name and its extensions in the "|.ext|.ext|" form.
 */
public class SearchType {
	private int id;
	private String name;
	private String searchType;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSearchType() {
		return searchType;
	}

	public void setSearchType(String searchType) {
		this.searchType = searchType;
	}
}
