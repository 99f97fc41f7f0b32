/*
 * View for the M-Bus configuration page that carries a template name and a key-value context,
 * which callers fill through addToContext and the web interface reads via getContext. It adds the
 * css/style.css stylesheet and no scripts, and it returns null for the redirect location and the
 * view type.
 */
package org.obmetec.mbuswebtool.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.obmetec.webinterface.View;

public class MBusView implements View {

    private String template;

    public MBusView(String template) {
        this.template = template;
    }

    /**
     * This map is initialized before the constructor body runs, even though it is declared after
     * the constructor; putting an existing key replaces its value.
     */
    private HashMap<String, Object> context = new HashMap<String, Object>();

    public void addToContext(String key, Object object) {
        context.put(key, object);
    }

    @Override
    public HashMap<String, Object> getContext() {

        return context;
    }

    @Override
    public List<String> getJavaScripts() {

        List<String> resources = new ArrayList<String>();
        return resources;
    }

    @Override
    public List<String> getStyleSheets() {

        List<String> resources = new ArrayList<String>();
        resources.add("css/style.css");
        return resources;
    }

    @Override
    public String getTemplate() {
        return this.template;
    }

    @Override
    public String getPage() {
        return "M-Bus Configuration";
    }

    @Override
    public String getRedirectLocation() {
        return null;
    }

    @Override
    public View.viewtype getViewType() {
        return null;
    }
}
