package org.obmetec.demoproject;

import org.obmetec.core.datamanager.DataManager;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Activator implements BundleActivator {

    private DataManager dataManager;
    private WagoBlinker blinker;

    @Override
    public void start(BundleContext bc) throws Exception {

        // Get a service reference (and save it into a variable)
        ServiceReference ref = bc.getServiceReference(DataManager.class.getName());

        // Get the DataManager by referencing it via its saved reference
        dataManager = (DataManager) bc.getService(ref);

        // Constructing the blinker starts its timer, so toggling begins as soon as the bundle
        // starts.
        blinker = new WagoBlinker(dataManager);
    }

    @Override
    public void stop(BundleContext bc) throws Exception {
        // Relies on start having completed, since blinker is only assigned at its end.
        blinker.stop();
    }

}
