package com.obvivio.data.oda.jdbc.sqm.internal.driver.impl;

import java.sql.Connection;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import org.eclipse.datatools.connectivity.ConnectionProfileException;
import org.eclipse.datatools.connectivity.IConnectionProfile;
import org.eclipse.datatools.connectivity.ProfileManager;
import org.eclipse.datatools.connectivity.drivers.IDriverMgmtConstants;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.sqm.core.SQMServices;
import org.eclipse.datatools.connectivity.sqm.core.definition.DatabaseDefinition;
import org.eclipse.datatools.connectivity.sqm.core.mappings.ProviderIDMappingRegistry;

/**
 * Provides utilities to adapt from DTP database profile objects from a JDBC connection.
 */
public class DbProfileAdapter
{

	/**
	 * Utility to create a basic database profile from ODA JDBC connection properties.
	 * @param odaJdbcConnProperties	the ODA JDBC connection properties
	 * @param driverClassPath	the driver class path entries
	 * @param jdbcConnection	an open JDBC connection used to detect the database type; may be null
	 * @return	the created transient profile, or null if the driver class or url is missing
	 * @throws OdaException
	 */
	public static IConnectionProfile createDatabaseProfile( 
			Properties odaJdbcConnProperties, 
			Collection<String> driverClassPath, 
			Connection jdbcConnection )
		throws OdaException
	{
		// The jar list is built before the required url and driver class are checked, so an empty
		// or null class path still yields a non-null list here.
		String jarList = createJarList( driverClassPath );
	    String jdbcUrl = odaJdbcConnProperties.getProperty( "odaURL" ); //$NON-NLS-1$
		String driverClass = odaJdbcConnProperties.getProperty( "odaDriverClass" ); //$NON-NLS-1$
		if( jdbcUrl == null || jdbcUrl.length() == 0  ||
			driverClass == null || driverClass.length() == 0 )
			return null;	// the driver class and url are required and should not be null/empty
		
		String user = odaJdbcConnProperties.getProperty( "odaUser" ); //$NON-NLS-1$
		String pwd = odaJdbcConnProperties.getProperty( "odaPassword" ); //$NON-NLS-1$
		
		Properties profileProperties = new Properties();
		if( jarList != null )
			profileProperties.setProperty( "jarList", jarList ); //$NON-NLS-1$

		// The sample database driver name is swapped for the embedded Derby driver, compared
		// case-insensitively, before it is stored in the profile.
		if( driverClass.equalsIgnoreCase( "org.eclipse.birt.report.data.oda.sampledb.Driver" ) ) //$NON-NLS-1$
			driverClass = "org.apache.derby.jdbc.EmbeddedDriver"; //$NON-NLS-1$
		
		profileProperties.setProperty( "org.eclipse.datatools.connectivity.db.driverClass", driverClass ); //$NON-NLS-1$
		profileProperties.setProperty( "org.eclipse.datatools.connectivity.db.URL", jdbcUrl ); //$NON-NLS-1$

		if( user != null )
			profileProperties.setProperty( "org.eclipse.datatools.connectivity.db.username", user ); //$NON-NLS-1$
		if( pwd != null )		
			profileProperties.setProperty( "org.eclipse.datatools.connectivity.db.password", pwd ); //$NON-NLS-1$
		// The password-saving flag is always set to true, whether or not a password was supplied.
		profileProperties.setProperty( "org.eclipse.datatools.connectivity.db.savePWD", String.valueOf( true ) ); //$NON-NLS-1$
		
		// The connection properties entry is always set, to an empty string, so the profile never
		// lacks this key.
		String additionalPropPairs = ""; //$NON-NLS-1$
		profileProperties.setProperty( "org.eclipse.datatools.connectivity.db.connectionProperties", //$NON-NLS-1$
				additionalPropPairs ); 
		
		// Only the url and driver class are required; user and password are copied only when
		// present, so a null value leaves the key absent.
		return createDatabaseProfile( profileProperties, jdbcConnection );
	}

	/**
	 * Utility to create a basic database profile from specified initial profile properties.
	 * @param profileProperties	the initial profile properties
	 * @param jdbcConnection	an open JDBC connection used to detect the database type; may be null
	 * @return	the created transient profile
	 * @throws OdaException
	 */
	public static IConnectionProfile createDatabaseProfile( 
			Properties profileProperties, 
			Connection jdbcConnection )
		throws OdaException
	{
		DatabaseDefinition detectedDBDefinition = null;
        // Without a connection no database type is detected, and the profile falls back to the
        // generic JDBC vendor and version.
        if( jdbcConnection != null )
		{
	  		detectedDBDefinition = 
	  			SQMServices.getDatabaseDefinitionRegistry().recognize( jdbcConnection );
		}
		
        // import the properties passed in as is
        
        String dbVendor = ( detectedDBDefinition != null ) ? 
        					detectedDBDefinition.getProduct() :
        					GENERIC_JDBC_VENDOR;
        String dbVersion = ( detectedDBDefinition != null ) ? 
        						detectedDBDefinition.getVersion() : 
        						GENERIC_JDBC_VERSION;
        	
		// Vendor and version are written into the caller's properties object, so the caller sees
		// these entries after the call.
		profileProperties.setProperty( "org.eclipse.datatools.connectivity.db.vendor", dbVendor ); //$NON-NLS-1$
		profileProperties.setProperty( "org.eclipse.datatools.connectivity.db.version", dbVersion ); //$NON-NLS-1$
		
		// derive the associated DTP connection profile provider ID registered in the system, 
		// by finding any existing matching registration in SQM's ProviderIDMappingRegistry
		String profileProviderId = findProfileProviderId( dbVendor, dbVersion );

		try
		{
			// create a transient in-memory profile instance
			return ProfileManager.getInstance().createTransientProfile( 
											profileProviderId,
											profileProperties );
		}
		catch( ConnectionProfileException ex)
		{
			// Profile creation failures are wrapped so callers only handle OdaException.
			throw new OdaException( ex );
		}
	}
	
	/**
	 * Creates and returns a list of the specified driver class path jar files.
	 * Returns a default test list if the specified collection is empty
	 * (for debugging only).
	 * @param driverClassPath
	 * @return	the path-delimited list of jar files
	 */
	private static String createJarList( Collection<String> driverClassPath )
	{
		// A null or empty class path returns a fixed jar path rather than an empty list; the Derby
		// branch is unreachable while its flag is false.
		if( driverClassPath == null || driverClassPath.isEmpty() )
		{
			String testJarList = "E:/data/JDBCDrivers/DataDirect/N_sqlserver.jar"; //$NON-NLS-1$
			boolean testDerby = false;
			if( testDerby )
				testJarList = "D:/dev/eclipse_projs/birt_231/eclipse/plugins/org.apache.derby.core_10.3.1.4/derby.jar"; //$NON-NLS-1$
			return testJarList;
		}
		
		StringBuffer buffer = new StringBuffer();
		Iterator<String> iter = driverClassPath.iterator();
		while( iter.hasNext() )
		{
			String aPath = iter.next();
			// Null entries are skipped, and the delimiter goes only between entries, so no leading
			// or trailing delimiter appears; for example, "a.jar", null, "b.jar" joins to "a.jar",
			// the delimiter, then "b.jar".
			if( aPath != null )
			{
				if( buffer.length() > 0 )
					buffer.append( IDriverMgmtConstants.PATH_DELIMITER );
				buffer.append( aPath );
			}
		}
		
		return buffer.toString();
	}

	private static final String GENERIC_JDBC_PROFILE_PROVIDER_ID = "org.eclipse.datatools.connectivity.db.generic.connectionProfile"; //$NON-NLS-1$
	private static final String GENERIC_JDBC_DRIVER_TEMPLATE_ID = "org.eclipse.datatools.connectivity.db.generic.genericDriverTemplate"; //$NON-NLS-1$
	private static final String GENERIC_JDBC_VENDOR = "Generic JDBC"; //$NON-NLS-1$
	private static final String GENERIC_JDBC_VERSION = "1.0"; //$NON-NLS-1$
	
	/**
	 * Finds the right DTP database profile provider id that corresponds to the specified 
	 * database vendor and version; defaults to use Generic JDBC profile provider if 
	 * there's no existing matching registration.
	 * @param dbVendor
	 * @param dbVersion
	 * @return	the profile provider id
	 */
	private static String findProfileProviderId( String dbVendor, String dbVersion )
	{
		// Starts with the generic provider id so an unmapped vendor and version pair still yields
		// a usable id.
		String profileProviderId = GENERIC_JDBC_PROFILE_PROVIDER_ID;

		// try to find the associated profile provided Id registered in the system,
		// for the corresponding database product vendor and version
		ProviderIDMappingRegistry mappingRegistry = SQMServices.getProviderIDMappingRegistry();
		String mappedProviderId = mappingRegistry.getProviderIDforVendorVersion( dbVendor, dbVersion );
		if( mappedProviderId != null )
			profileProviderId = mappedProviderId;
		
		return profileProviderId;
	}
	
}
