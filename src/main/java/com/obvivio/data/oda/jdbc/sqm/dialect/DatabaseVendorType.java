package com.obvivio.data.oda.jdbc.sqm.dialect;

import org.eclipse.datatools.connectivity.IConnectionProfile;
import org.eclipse.datatools.connectivity.sqm.core.definition.DatabaseDefinition;
import org.eclipse.datatools.modelbase.sql.schema.Database;

/**
 * Encapsulates the vendor type value of a database instance.
 */
public class DatabaseVendorType
{
	/** An empty string.  */
	private static final String EMPTY_STRING = "";  //$NON-NLS-1$
	
	/** Generic vendor type. */
	public static final DatabaseVendorType GENERIC_VENDOR_TYPE = new DatabaseVendorType( EMPTY_STRING );	

    /** DB2 UDB vendor name */
    public static final String DB2_VENDOR_NAME = "DB2 UDB";    

	/** Derby vendor name */
    public static final String DERBY_VENDOR_NAME = "Derby";    //$NON-NLS-1$

	/** Informix vendor name */
    public static final String INFORMIX_VENDOR_NAME = "Informix";    //$NON-NLS-1$
    
    /** Microsoft SQL Server vendor name */
    public static final String MSSQL_SERVER_VENDOR_NAME = "SQL Server";    //$NON-NLS-1$
    
    /** MySQL vendor name */
    public static final String MYSQL_VENDOR_NAME = "MySql";    //$NON-NLS-1$
    
    /** Oracle vendor name */
    public static final String ORACLE_VENDOR_NAME = "Oracle";    //$NON-NLS-1$

    /** PostgreSQL vendor name */
    public static final String POSTGRES_VENDOR_NAME = "postgres";    //$NON-NLS-1$
	
	/** The name for the database vendor. */
	private String m_dbVendorName;
	
	/**
	 * Constructor.
     * @param dbDefn  a database definition
	 */	
    public DatabaseVendorType( DatabaseDefinition dbDefn )
	{
        // parse vendor name of the database instance
        if( dbDefn != null )
            setVendorName( dbDefn.getProduct() );
	}
    
	/**
	 * Constructor.
     * @param db  a database model object
	 */	
    public DatabaseVendorType( Database db )
	{
        // parse vendor name of the database instance
        if( db != null )
            setVendorName( db.getVendor() );
	}
    
	/**
	 * Constructor.
     * @param dbProfile  a database profile
	 */	
    public DatabaseVendorType( IConnectionProfile dbProfile )
	{
        // parse vendor name of the database instance
        if( dbProfile != null )
            setVendorName( (String)
                    dbProfile.getBaseProperties().get( "org.eclipse.datatools.connectivity.db.vendor" )  ); //$NON-NLS-1$
	}
    
	/**
	 * Constructor.
     * @param vendorName  a vendor name string
	 */	
    public DatabaseVendorType( String vendorName )
	{
        // sets vendor name of the database instance
        setVendorName( vendorName );
	}
    
    /**
	 * Sets the vendor name of the database.
	 * @param vendorName    a database vendor name retrieved from JDBC interface
	 */
	private void setVendorName( String vendorName )
	{
		// Null is kept as given; getVendorName() maps it to an empty string, and toString() prints
		// it as "null".
		m_dbVendorName = vendorName;
	}

    /**
	 * Gets the vendor name of the database, or an empty string if not set.
	 * @return	a string representing the vendor name
	 */
	public String getVendorName()
	{
		// An empty string is returned instead of null, so the prefix checks below never throw and
		// simply return false when no name is set.
		return ( m_dbVendorName == null ) ? EMPTY_STRING : m_dbVendorName;
	}
	
    /**
	 * Returns true if the driver has an associated vendor name, or false otherwise.
	 * @return	true or false
	 */
	public boolean hasVendorName()
	{
		// A name made only of whitespace still counts as a vendor name here, because it is not
		// trimmed.
		return getVendorName().length() > 0;
	}
	
	/**
	 * Returns true if the vendor is DB2, or false otherwise.
	 * @return	true or false
	 */
	public boolean isDB2()
	{
	    // The match is a case-sensitive prefix test, so "DB2 UDB for Linux" matches but "db2 udb"
	    // does not.
	    return getVendorName().startsWith( DB2_VENDOR_NAME );
	}
	
	/**
	 * Returns true if the vendor is Derby, or false otherwise.
	 * @return	true or false
	 */
	public boolean isDerby()
	{
	    return getVendorName().startsWith( DERBY_VENDOR_NAME );
	}
	
	/**
	 * Returns true if the vendor is Informix, or false otherwise.
	 * @return	true or false
	 */
	public boolean isInformix()
	{
	    return getVendorName().startsWith( INFORMIX_VENDOR_NAME );
	}
	
	/**
	 * Returns true if the vendor is Microsoft SQL Server, or false otherwise.
	 * @return	true or false
	 */
	public boolean isMSSQLServer()
	{
	    return getVendorName().startsWith( MSSQL_SERVER_VENDOR_NAME );
	}
	
	/**
	 * Returns true if the vendor is MySQL, or false otherwise.
	 * @return	true or false
	 */
	public boolean isMySQL()
	{
	    // The check is case-sensitive, so "MySQL" does not start with "MySql" and returns false.
	    return getVendorName().startsWith( MYSQL_VENDOR_NAME );
	}

	/**
	 * Returns true if the vendor is Oracle, or false otherwise.
	 * @return	true or false
	 */
	public boolean isOracle()
	{
	    return getVendorName().startsWith( ORACLE_VENDOR_NAME );
	}
	
	/**
	 * Returns true if the vendor is PostgreSQL, or false otherwise.
	 * @return	true or false
	 */
	public boolean isPostgres()
	{
	    // The check is case-sensitive, so "PostgreSQL" does not start with "postgres" and returns
	    // false.
	    return getVendorName().startsWith( POSTGRES_VENDOR_NAME );
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		StringBuffer buffer = new StringBuffer(this.getClass().getSimpleName());
		buffer.append(" vendorName: ");
		buffer.append(m_dbVendorName);
		return buffer.toString();
	}

}
