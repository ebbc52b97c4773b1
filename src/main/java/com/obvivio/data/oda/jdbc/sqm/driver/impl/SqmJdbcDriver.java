package com.obvivio.data.oda.jdbc.sqm.driver.impl;

import java.util.logging.Logger;

import org.eclipse.birt.report.data.oda.jdbc.dbprofile.impl.Driver;
import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IDriver;
import org.eclipse.datatools.connectivity.oda.OdaException;

/**
 * This class provides access to connection profile connection
 * and connections for the SQM profile.
 */

public class SqmJdbcDriver
        extends Driver implements IDriver
{
    private static String sm_className = SqmJdbcDriver.class.getName( );
    private static Logger sm_logger = Logger.getLogger( sm_className );
    
    /**
     * Constructs an SQM connection for the SQM profile.
     * Defers physical connection until one is required. 
     * @param dataSourceType
     * @return  a new SQM profile connection
     * @throws OdaException if connection could not be established
     */
    @Override
    public IConnection getConnection( String dataSourceType )
        throws OdaException
    {
        final String methodName = "getConnection(String)"; //$NON-NLS-1$
        sm_logger.entering( sm_className, methodName );
        
        // the data source type is not passed to the profile connection
        IConnection sqmConn = new SqmProfileConnection( );
        
        // No physical connection is made here; the returned connection connects only when opened,
        // so the exit log records an unopened instance and the data source type is not used.
        sm_logger.exiting( sm_className, methodName, sqmConn );
        return sqmConn;
    }

}
