package com.obvivio.data.oda.jdbc.sqm;

import com.obvivio.data.oda.jdbc.sqm.dialect.model.impl.ModelFactoryImpl;

import org.eclipse.datatools.modelbase.sql.query.util.SQLQueryModelPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controlling the plug-in life cycle
 */
public class Activator extends SQLQueryModelPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.obvivio.data.oda.jdbc.sqm";

	// The shared instance
	private static Activator sm_plugin;
	
	/**
	 * The constructor
	 */
	public Activator() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start( BundleContext context ) throws Exception {
		// The superclass must start first so the plug-in is fully initialized before the shared
		// instance is published and the factory is registered.
		super.start( context );
		sm_plugin = this;
		// Registers the model factory on every start; it relies on the plug-in already being
		// started.
		ModelFactoryImpl.registerFactory();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop( BundleContext context ) throws Exception {
		// The shared instance is cleared before the superclass stops, so getDefault() returns null
		// from then on rather than a stopping plug-in.
		sm_plugin = null;
		super.stop( context );
	}

	/**
	 * Makes sure, once, that the plug-in is started where the host runs no bundle activator (BIRT's
	 * plain-Java platform): constructing it registers the source writer, and the model factory is
	 * registered before the first statement is parsed. Under OSGi, start() has already done both.
	 */
	public static synchronized void ensureStarted() {
		if( sm_plugin != null )
			return;
		sm_plugin = new Activator();
		ModelFactoryImpl.registerFactory();
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		// Returns null before start() or ensureStarted(), and after stop().
		return sm_plugin;
	}
}
