package com.obvivio.data.oda.jdbc.sqm.driver.impl;

import com.ibm.icu.util.ULocale;
import com.obvivio.data.oda.jdbc.sqm.internal.driver.impl.DbProfileAdapter;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.data.oda.jdbc.dbprofile.impl.Connection;
import org.eclipse.datatools.connectivity.IConnectionProfile;
import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.OdaException;

/**
 * This class provides basic connectivity functionality using connection profile properties
 * or connection profile instance.
 */
public class SqmProfileConnection extends Connection
        implements IConnection 
		{

	/**
	 * Property keys are prefixed with this class name so they stay apart from the plain connection
	 * and profile property names.
	 */
	private static final String NAMESPACE = SqmProfileConnection.class.getName();
	/**
	 * The value under this key is an IConnectionProfile object, not a string, so it is read with
	 * get() and put(); Properties.getProperty would return null for it.
	 */
	private static final String DB_PROFILE_INSTANCE_PROP = NAMESPACE + ".ConnProfileProp";
	/**
	 * getDbProfile stores a ULocale object, not a string, under this key in the profile's base
	 * properties.
	 */
	public static final String APPL_ULOCALE_PROP = NAMESPACE +".ULocaleProp";
	
	// logging related static fields
	private static final String LOG_NEWLINE_CHAR = "\n ";  //$NON-NLS-1$
	private static final String LOG_PAIR_ENTRY_SEPARATOR = " -> ";  //$NON-NLS-1$
	private static final String LOG_EMPTY_VALUE = "<empty string>";  //$NON-NLS-1$
	/**
	 * Shown in place of the password property's value in the FINE profile dump.
	 */
	private static final String LOG_MASK_VALUE = "****";  //$NON-NLS-1$
    private static String sm_className = SqmProfileConnection.class.getName( );
    private static Logger sm_logger = Logger.getLogger( sm_className );

    // the raw ODA JDBC connection properties
    private Properties m_odaJdbcConnProps;
    
    /**
     * Kept here because the base class may refuse the locale; getDbProfile copies it into the
     * profile properties.
     */
    private ULocale m_locale;

    // the profile adapted from the raw connection; made once and closed with this connection
    private IConnectionProfile m_adaptedProfile;
    
    /**
     * Overrides to keep a reference of the ODA JDBC connection properties.
     */
    @Override
    protected void connectByUrl( String connectionUrl, Properties connectionProps )
        throws OdaException
    {
        // Recorded before the base connect, so the reference is kept even if connecting throws; it
        // is the caller's object, not a copy made here.
        m_odaJdbcConnProps = connectionProps;
        super.connectByUrl( connectionUrl, connectionProps );
    }

    /**
     * Gets an instance of connection profile from the specified connection properties
     * if one was saved as a property. Else, if requested, loads a new instance and optionally
     * saves it as a property in the specified connection properties.
     * <br><i> NOTE: use this method with caution.  Profile may contain credential information.
     * </i>
     * @param connectionProps    The connection profile properties
     * @param loadProfile   <code>true</code> if load profile from the specified properties;
     *      <code>false</code> only returns profile if already saved in the specified properties
     * @param cacheLoadedProfile <code>true</code> if caches the loaded profile in the 
     *      specified properties. 
     * @param appContext  The application context map that is to be 
     *      passed to the connection profile
     * @return  an instance of IConnectionProfile, or null if the load operation is skipped
     *          or has not found a profile.
     * @throws OdaException if loading the profile instance has failed.
     * @see Connection#loadProfileFromProperties(Properties, Map)
     */
    public static IConnectionProfile getProfileFromProperties( 
            Properties connectionProps, boolean loadProfile,
            boolean cacheLoadedProfile, Map<?, ?> appContext ) throws OdaException
    { 
        // Null properties give null whatever loadProfile and cacheLoadedProfile say.
        if( connectionProps == null )
            return null;    // no connection property; do nothing

        // check if a connection profile instance has been previously saved in the properties
        Object object = connectionProps.get( DB_PROFILE_INSTANCE_PROP );
        // A cached profile is returned even when loadProfile is false; instanceof also passes over
        // a missing key or a value of another type.
        if ( object instanceof IConnectionProfile )
            return (IConnectionProfile) object;
		
        if ( ! loadProfile ) 
            return null;    // skip load operation
        
        // load profile from the specified connection properties
        IConnectionProfile dbProfile = loadProfileFromProperties( connectionProps, appContext );
        
        // Only a non-null loaded profile is cached, and caching stores the live profile object,
        // with any credentials, in the caller's properties.
        if( dbProfile != null && cacheLoadedProfile ) {
            // save profile instance in the specified connection properties
            setProfileInProperties( connectionProps, dbProfile );
        }
        
        return dbProfile;
    }    
    
    /**
     * Saves/replaces the specified connection profile in the specified connection properties.
     * If dbProfile is null, removes the existing profile instance from the connection properties.
     * @param connnectionProps   The connection properties
     * @param dbProfile     The connection profile instance to save in the properties
     */
    public static void setProfileInProperties( Properties connnectionProps, IConnectionProfile dbProfile )
    {
        if ( connnectionProps == null)
            return;    // no connection properties to save to, do nothing
            
        // save profile instance in the properties
        if( dbProfile != null )
            connnectionProps.put( DB_PROFILE_INSTANCE_PROP, dbProfile );
        else
            connnectionProps.remove( DB_PROFILE_INSTANCE_PROP );
    }
    
    /**
     * Closes the specified connection profile,
     * then removes it from the connection properties.
     * @param dbProfile     The connection profile instance to close
     * @param connnectionProps   The connection properties
     */
    public static void closeAndRemoveProfile( IConnectionProfile dbProfile, Properties connnectionProps )
    {
        // close the specified connection profile
        closeProfile( dbProfile );
        
        // now remove from properties
        setProfileInProperties( connnectionProps, null );  // null removes the profile from properties
    }
    
    /**
	 * Returns the connection profile found in or loaded from the specified
	 * connection properties, without caching a loaded profile in them.
	 * @throws OdaException  Attempt to load a profile instance has failed.
	 */
	protected IConnectionProfile getProfile( final Properties connProps )
		throws OdaException
	{
		// cacheLoadedProfile is false, so when no profile is cached each call loads a new instance
		// and the properties are left unchanged.
		return getProfileFromProperties( connProps, true, false, getAppContextMap() );
	}

	/**
     * Logs the profile content if the profile is not yet connected, then opens it.
     */
    public void  open( IConnectionProfile dbProfile ) 
		throws OdaException 
	{
        final String methodName = "open(IConnectionProfile)"; //$NON-NLS-1$
        
        // The dump walks every property, so it is built only when FINE is enabled and only for a
        // profile not yet connected.
        if( dbProfile != null && dbProfile.getConnectionState() != IConnectionProfile.CONNECTED_STATE &&
                sm_logger.isLoggable( Level.FINE ) )
        {
            sm_logger.logp( Level.FINE, sm_className, methodName,
                    getProfileContent( dbProfile.getBaseProperties() ) ); 
        }
        super.open( dbProfile );
    }
    
    /*(non-Javadoc)
     * @see org.eclipse.birt.report.data.oda.jdbc.dbprofile.impl.Connection#newQuery(java.lang.String)
     * Overridden to return an extended IQuery for Sqm query support
     */
    @Override
    public IQuery newQuery( String dataSetType ) throws OdaException
    {
        final String methodName = "newQuery(String)"; //$NON-NLS-1$
        sm_logger.entering( sm_className, methodName );
        // The literal's equals is used, so a null data set type goes to the base class rather than
        // throwing here.
        IQuery newQuery = null;
        
        // the sqbDataSet type is served by an SqmQuery
        if( "org.eclipse.birt.report.data.oda.jdbc.dbprofile.sqbDataSet" //$NON-NLS-1$
            .equals( dataSetType ) )
            newQuery = new SqmQuery( this );
        else 
            newQuery = super.newQuery( dataSetType );
    
        sm_logger.exiting( sm_className, methodName, newQuery );
        
        return newQuery;
    }

    /*(non-Javadoc)
     * @see org.eclipse.birt.report.data.oda.jdbc.dbprofile.impl.Connection#getDbProfile()
     * Overridden to also set the application context locale to
     * the cached db profile instance's base properties.
     */
    @Override
    protected IConnectionProfile getDbProfile()
    {
        final String methodName = "getDbProfile"; //$NON-NLS-1$
        sm_logger.entering( sm_className, methodName );
        
        IConnectionProfile dbProfile = super.getDbProfile();
        if ( dbProfile == null )
        {
        	// Used only when the base class holds no profile, as on a connection opened by URL;
        	// adapted on the first call and reused until the connection closes.
        	if ( m_adaptedProfile == null )
        	    m_adaptedProfile = adaptRawConnection();
        	dbProfile = m_adaptedProfile;
        }
        
        if ( dbProfile != null && getLocale() != null )
        {
            // Save the application context locale with the profile via its properties
            final Properties profileProps = dbProfile.getBaseProperties();
            
            // Comparing first means the base properties are rewritten only when the stored locale
            // is missing or differs.
            Object existingLocaleValue = profileProps.get( APPL_ULOCALE_PROP );
            // Only modify if not previously set with the specified locale
            if( existingLocaleValue == null ||
                ! existingLocaleValue.equals( getLocale() ) )
            {
                profileProps.put( APPL_ULOCALE_PROP, getLocale() );
                // Set back explicitly, so the profile holds the locale whether or not
                // getBaseProperties handed out its own map.
                dbProfile.setBaseProperties( profileProps );
            }
        }
        
        sm_logger.exiting( sm_className, methodName, dbProfile );
   
        return dbProfile;
    }
	
    /**
     * Overridden in this package so SqmQuery, which is not a Connection subclass, can call it.
     */
    protected java.sql.Connection getRawConnection()
    {
        return super.getRawConnection();
    }
    
    
    /*(non-Javadoc)
     * @see org.eclipse.birt.report.data.oda.jdbc.dbprofile.impl.Connection#close()
     * Overridden to also close the profile adapted from the raw connection.
     */
    @Override
    public void close() throws OdaException
    {
        closeProfile( m_adaptedProfile );
        m_adaptedProfile = null;
        super.close();
    }

	/**
	 * Called only if the base class does not have a profile instance, once per connection.
	 * Adapts the raw connection, opened with the ODA JDBC connection properties, to a new
	 * transient database profile; returns null if the profile cannot be created.
	 */
	private IConnectionProfile adaptRawConnection()
	{
		final String methodName = "adaptRawConnection"; //$NON-NLS-1$
		IConnectionProfile dbProfile = null;
		try
		{
			dbProfile = DbProfileAdapter.createDatabaseProfile( m_odaJdbcConnProps,
					getDriverClassPath(), getRawConnection() );
		}
		catch( OdaException ex )
		{
			sm_logger.logp( Level.WARNING, sm_className, methodName,
					"Unable to adapt the raw connection to a database profile.", ex ); //$NON-NLS-1$
		}
		return dbProfile;
	}

    /*(non-Javadoc)
     * @see org.eclipse.birt.report.data.oda.jdbc.dbprofile.impl.Connection#setLocale(com.ibm.icu.util.ULocale)
     */
    public void setLocale( ULocale locale ) throws OdaException
    {
        try
        {
            // The base class may reject the locale with UnsupportedOperationException; that is
            // swallowed so the locale is still kept below.
            super.setLocale( locale );
        }
        catch( UnsupportedOperationException ex )
        {
            // ignore; the locale is still kept by this connection
        }
    	// Assigned after the try, so a rejected locale is still kept; an OdaException from super
    	// leaves the old locale in place.
    	m_locale = locale;
    }

    /*(non-Javadoc)
     * for internal use only
     */
    private ULocale getLocale()
    {
    	return m_locale;
    }

    /**
     * Returns a string value with the content of the name-value pair properties found in 
     * the profile properties. Masks the password-valued property.
     * @param profileProperties The profile properties to iterate and format the name-value pairs
     *  Format Example:
     *  Database profile property name-value pairs: [
     *      profilePropertyName1 -> profilePropertyValue1
     *      profile password property name -> ****
     *      profilePropertyNameN -> profilePropertyValueN]
     */
    private static String getProfileContent( Properties profileProperties )
    {
        // For a null argument the whole result is "Database profile property [null]".
        StringBuffer buffer = new StringBuffer( "Database profile property " );   //$NON-NLS-1$
        if( profileProperties == null )
        {
            buffer.append( "[null]" );
            return buffer.toString();
        }
        
        // Dump the name-value pairs of the specified profile
        buffer.append( "name-value pairs: [" );    //$NON-NLS-1$
        
        // entrySet lists only this table's own entries, not defaults, in hash order; entries with
        // non-String keys are skipped.
        Iterator<Map.Entry<Object,Object>> propertyPairs = profileProperties.entrySet().iterator();
        while ( propertyPairs.hasNext() )
        {
            Map.Entry<Object,Object> pairEntry = propertyPairs.next();

            // only interest in string name key
            if( ! ( pairEntry.getKey() instanceof String ) )
                continue;   // skip to next name-value pair
            String profilePropName = (String)pairEntry.getKey();
            String profilePropValue = null;
            
            // Determine if the profile property is of password type
            if( "org.eclipse.datatools.connectivity.db.password".equals( profilePropName ) ) //$NON-NLS-1$
            {
                profilePropValue = LOG_MASK_VALUE;
            }
            else
            {
                // Check the non-credential type property's value
                Object propValueObj = pairEntry.getValue();
                if( propValueObj != null )
                    profilePropValue = propValueObj.toString();
            }
            
            if( profilePropValue.length() == 0 )
                profilePropValue = LOG_EMPTY_VALUE;     // override with printable non-empty str
            // Example: user=admin plus the password property give "name-value pairs: [\n user ->
            // admin\n org.eclipse.datatools.connectivity.db.password -> ****]".
            buffer.append( LOG_NEWLINE_CHAR + profilePropName + LOG_PAIR_ENTRY_SEPARATOR + profilePropValue );
        }
        
        buffer.append( "]" );  //$NON-NLS-1$
        
        return buffer.toString();
    }
}
