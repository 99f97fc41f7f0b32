package org.obmetec.webinterface;

import java.util.HashMap;
import java.util.List;

/**
 * A Velocity template with its context; an AJAX view is sent alone, a redirect view redirects and
 * any other is sent inside a page.
 */
public interface View {

	enum viewtype {
		AJAX, REDIRECT
	}

	HashMap<String, Object> getContext();

	List<String> getJavaScripts();

	List<String> getStyleSheets();

	String getTemplate();

	String getPage();

	String getRedirectLocation();

	viewtype getViewType();
}
