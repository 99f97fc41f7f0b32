package org.obmetec.webinterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RedirectView implements View {

	private String location;

	public RedirectView(String location) {
		this.location = location;
	}

	public HashMap<String, Object> getContext() {
		return new HashMap<String, Object>();
	}

	public List<String> getJavaScripts() {
		return new ArrayList<String>();
	}

	public List<String> getStyleSheets() {
		return new ArrayList<String>();
	}

	public String getTemplate() {
		return null;
	}

	public String getPage() {
		return null;
	}

	public String getRedirectLocation() {
		return location;
	}

	public viewtype getViewType() {
		return viewtype.REDIRECT;
	}
}
