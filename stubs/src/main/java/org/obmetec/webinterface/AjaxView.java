/*
 * Keeps a template and a context map, with no scripts, style sheets, page or redirect.
 */
package org.obmetec.webinterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AjaxView implements View {

	private String template;
	private HashMap<String, Object> context = new HashMap<String, Object>();

	public AjaxView(String template) {
		this.template = template;
	}

	public void addToContext(String key, Object object) {
		context.put(key, object);
	}

	public HashMap<String, Object> getContext() {
		return context;
	}

	public List<String> getJavaScripts() {
		return new ArrayList<String>();
	}

	public List<String> getStyleSheets() {
		return new ArrayList<String>();
	}

	public String getTemplate() {
		return template;
	}

	public String getPage() {
		return null;
	}

	public String getRedirectLocation() {
		return null;
	}

	public viewtype getViewType() {
		return viewtype.AJAX;
	}
}
