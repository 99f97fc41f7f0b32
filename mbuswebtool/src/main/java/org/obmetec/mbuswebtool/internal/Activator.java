/*
 * Bundle activator that, on start, fetches the ConfigurationService from the OSGi registry and
 * publishes an MBusWebToolPlugin built from it as a WebInterfacePlugin service, so the web
 * interface can pick up the plugin.
 */
package org.obmetec.mbuswebtool.internal;

import java.util.Dictionary;
import java.util.Properties;

import org.obmetec.core.datamanager.config.ConfigurationService;
import org.obmetec.webinterface.WebInterfacePlugin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public final class Activator implements BundleActivator {

    @Override
    public void start(BundleContext bc) throws Exception {

        ServiceReference configServiceRef = bc.getServiceReference(ConfigurationService.class.getName());
        ConfigurationService configurationService = (ConfigurationService) bc.getService(configServiceRef);

        // The properties are empty, so the service is registered with no extra attributes for
        // filtering.
        Dictionary<?, ?> props = new Properties();
        bc.registerService(WebInterfacePlugin.class.getName(), new MBusWebToolPlugin(bc, configurationService) , props); 
    }

    @Override
    public void stop(BundleContext bc) throws Exception {

    }
}
