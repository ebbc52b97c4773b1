package com.obvivio.data.oda.jdbc.sqm.internal.spec.impl;

import com.obvivio.data.oda.jdbc.sqm.dialect.DatabaseVendorType;
import com.obvivio.data.oda.jdbc.sqm.nls.Messages;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.data.oda.jdbc.dbprofile.impl.Connection;
import org.eclipse.birt.report.data.oda.jdbc.dbprofile.model.CustomQuerySourceFormat;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.datatools.connectivity.IConnection;
import org.eclipse.datatools.connectivity.IConnectionProfile;
import org.eclipse.datatools.connectivity.IManagedConnection;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.sqm.core.connection.ConnectionInfo;
import org.eclipse.datatools.connectivity.sqm.core.definition.DatabaseDefinition;
import org.eclipse.datatools.modelbase.dbdefinition.DatabaseDefinitionPackage;
import org.eclipse.datatools.modelbase.sql.query.QueryStatement;
import org.eclipse.datatools.modelbase.sql.query.util.SQLQuerySourceFormat;
import org.eclipse.datatools.modelbase.sql.schema.Database;
import org.eclipse.datatools.sqltools.parsers.sql.SQLParserException;
import org.eclipse.datatools.sqltools.parsers.sql.SQLParserInternalException;
import org.eclipse.datatools.sqltools.parsers.sql.postparse.PostParseProcessorConfiguration;
import org.eclipse.datatools.sqltools.parsers.sql.query.SQLQueryParseResult;
import org.eclipse.datatools.sqltools.parsers.sql.query.SQLQueryParserManager;
import org.eclipse.datatools.sqltools.parsers.sql.query.SQLQueryParserManagerProvider;

/**
 * Helper class for getting the parsed SQL statement of a #QueryModel model.
 * 
 */
public class QueryModelProcessor
{
    /**
     * @return this singleton instance
     */
    public static QueryModelProcessor getInstance( )
    {
        // This uses double-checked locking. The field is not volatile, so the check only relies on
        // synchronized for the second test.
        if( sm_instance == null )
        {
            synchronized( QueryModelProcessor.class )
            {
                if( sm_instance == null )
                {
                    sm_instance = new QueryModelProcessor( );
                }
            }
        }
        
        return sm_instance;
    }
    
    /**
     * Helper method to retrieve the connection info object from the given connection profile.
     * If no connection object is available, returns null.
     */
    static ConnectionInfo getConnectionInfo( IConnectionProfile dbProfile )
    {
        if( dbProfile == null )
            return null;

        try
        {
            // A failed connect is logged and turned into null, so callers fall back to the default
            // parser instead of failing.
            connect( dbProfile );
        }
        catch( OdaException ex )
        {
            QueryModel.getLogger( ).logp( Level.WARNING,
                    sm_className,
                    "getConnectionInfo(IConnectionProfile)", //$NON-NLS-1$
                    "Unable to connect with the connection profile.", //$NON-NLS-1$
                    ex );
            return null;
        }

        IManagedConnection mgtConn = dbProfile.getManagedConnection(
                CONNECTION_INFO_TYPE );
        if( mgtConn == null )
            return null;

        IConnection connObj = mgtConn.getConnection( );
        if( connObj == null )
            return null;

        // The raw connection of this managed connection type is expected to be a ConnectionInfo;
        // any other type would throw ClassCastException.
        return (ConnectionInfo) connObj.getRawConnection( );

    }

    /**
     * Helper method for open connection with a connection profile.
     * @param dbProfile
     * @throws OdaException  thrown if error in preparing profile
     *                  properties for creating a connection, or any error that occurs
     *                  during the creating of the connection.
     */
    static void connect( IConnectionProfile dbProfile ) throws OdaException
    {
        // open the connection profile
        IStatus connectStatus = Connection.openWithProfile( dbProfile );
        // Any severity up to INFO, meaning OK or INFO, counts as success. A null status falls
        // through and is treated as a failure.
        if( connectStatus != null 
            && connectStatus.getSeverity() <= IStatus.INFO )
            return; // success
        
        Throwable cause = Connection.getStatusException( connectStatus );
        if( cause != null )
            throw new OdaException( cause );
        // This is reached when the status carries no exception, including when the status itself
        // is null.
        throw new OdaException( sm_className+"#connect(IConnectionProfile): null connect status." ); //$NON-NLS-1$
    }

    /**
     * Returns the parsed result of the given sqlText, based on the syntax rules
     * in the connection profile.
     * @param sqlText
     * @param dbProfile
     * @return  parsed result of the specified SQL text
     * @throws OdaException
     */
    public ParsedResult parse( String sqlText, IConnectionProfile dbProfile ) throws OdaException
    {
        ConnectionInfo connInfo = getConnectionInfo( dbProfile );
        // A null ConnectionInfo, for example from a failed connect, makes parsing use the default
        // parser manager.
        return parse( sqlText, connInfo );
    }
    
    /**
     * Returns the parsed result of the given sqlText, based on the syntax rules
     * in the connection info.
     * @param sqlText
     * @return  parsed result of the specified SQL text
     * @throws OdaException
     */
    public ParsedResult parse( String sqlText, ConnectionInfo connInfo ) throws OdaException
    {
        SQLQueryParserManager parserManager = getParserManager( connInfo );
        if( parserManager != null ) 
        {
            SQLQueryParseResult parseResult;
            try
            {
                parseResult = parserManager.parseQuery( sqlText );
            }
            catch( SQLParserException ex )
            {
                throw new OdaException( ex );
            }
            catch( SQLParserInternalException ex )
            {
                throw new OdaException( ex );
            }
            // This method returns null when there is no parser manager or no parse result, so
            // callers must handle null as well as OdaException.
            if( parseResult != null )
                return new ParsedResult( parseResult.getQueryStatement( ),
                                    parserManager.getSourceFormat( ) );
        }
        return null;
    }
    
    /**
     * Returns a default parser manager.
     */
    private SQLQueryParserManager getParserManager( )
    {
        return SQLQueryParserManager.getInstance( );
    }
    
	/**
     * Returns a parser manager based on the info retrieved from the connection profile,
     * if defined.
     * Otherwise, a default parser manager will be returned.
     */
    private SQLQueryParserManager getParserManager( ConnectionInfo connInfo )
	{
		if( connInfo == null )
			return getParserManager( );

		SQLQueryParserManager parserManager = null;
		DatabaseDefinition dbDefn = connInfo.getDatabaseDefinition( );
		if( dbDefn != null )
		{
			// This touches the package's EClass so the database definition EMF package is
			// initialized before the product and version are used.
			DatabaseDefinitionPackage.eINSTANCE.eClass( );

			String dbProduct = dbDefn.getProduct( );
			String dbVersion = dbDefn.getVersion( );
			parserManager = SQLQueryParserManagerProvider.getInstance( )
					.getParserManager( dbProduct, dbVersion );
			
			// specifies how a query statement in its parsed model will be 
			// written back to a SQL text string in that database-specific syntax.
			SQLQuerySourceFormat srcFormat = getSqlSourceFormat( dbDefn );
			// This is called without a null check, so a provider returning no manager for the
			// product and version causes a NullPointerException here.
			parserManager.setSourceFormat( srcFormat );

			// configure set of queryStatement model post-processors
			PostParseProcessorConfiguration postParseConfig = getPostParseProcessorConfiguration( connInfo );
			parserManager.configPostParseProcessors( postParseConfig );
		}
		return parserManager;
	}

	/**
	* Create custom source SQL format object as the format specifier 
	* for writing out any parsed query model as SQL string in database-specific format.
	*/
	private CustomQuerySourceFormat getSqlSourceFormat( DatabaseDefinition dbDefn ) 
	{
		CustomQuerySourceFormat extendedSourceFormat = new CustomQuerySourceFormat( 
					SQLQuerySourceFormat.SQL_SOURCE_FORMAT_DEFAULT, dbDefn);
		// don't prepend schema name to table name
		extendedSourceFormat.setOmitSchema( null );
		
		// use DatabaseDefinition for the identifier quote string if available 
		String idQuoteString = getDbIdentifierQuoteString( dbDefn );
		// The quote is applied only when it is exactly one character, since the setter takes a
		// char; otherwise the default format's quote is kept.
		if( idQuoteString != null && idQuoteString.length() == 1 )
			extendedSourceFormat.setDelimitedIdentifierQuote( idQuoteString.charAt( 0 ) );
						
		// for Oracle, write SQL table aliases without the explicit "AS" keyword
    	DatabaseVendorType dbInfo = new DatabaseVendorType(dbDefn);
    	// DatabaseVendorType decides whether the database is Oracle.
    	if( dbInfo.isOracle( ) )
    		extendedSourceFormat.setGenerateAsKeywordForTableCorrID(false);
    		
    	return extendedSourceFormat;
	}
	
	/**
     * Helper to obtain the database definition's identifierQuoteString. 
     * @param dbDefn
     * @return  the identifier quote string, or null if not available
     */
    private static String getDbIdentifierQuoteString( DatabaseDefinition dbDefn )
    {
        String methodName = "getDbIdentifierQuoteString(DatabaseDefinition)"; //$NON-NLS-1$
        String idQuoteString = null;
        
        if( dbDefn != null )
               try
               {
                   idQuoteString = dbDefn.getIdentifierQuoteString( );
               }
               catch( Exception ex )
               {
                   String logMsg = Messages.bind( "Unable to get database definition's identifierQuoteString ({0} {1}).  Ignoring exception and continue.", //$NON-NLS-1$
                           dbDefn.getProduct( ), dbDefn.getVersion( ) );
                   Logger logger = QueryModel.getLogger( );
                   // The stack trace is attached only when FINEST logging is enabled; otherwise
                   // only the message is logged at WARNING.
                   if( logger.isLoggable( Level.FINEST ) )
                       logger.logp( Level.WARNING, sm_className, methodName, 
                               logMsg, ex );
                   else
                       logger.logp( Level.WARNING, sm_className, methodName,  
                               logMsg );
                   // This exit record is logged only on the failure path, and it reports a null
                   // result.
                   logger.exiting( sm_className, methodName, idQuoteString );
               }
        return idQuoteString;
    }
	
	/**
	* Configure set of query model post-processors with a 
	* PostParseProcessorConfiguration object holding the database
	* and schema information. 
	*/
	private PostParseProcessorConfiguration getPostParseProcessorConfiguration( 
										ConnectionInfo connInfo )
	{
		Database db = connInfo.getSharedDatabase( );
		// An empty current schema name is passed to the post-parse processors.
		String currentSchemaName = "";	//$NON-NLS-1$
		
		return new PostParseProcessorConfiguration( db, currentSchemaName );
	}

	/**
     ********************************************************************
     *
     * Structure for encapsulating the ParsedResult objects returned by 
     * QueryModelProcessor.parse( ).
     * 
     */
    public class ParsedResult
    {
        private ParsedResult( QueryStatement queryStmt, SQLQuerySourceFormat parserSourceFormat )
        {
            m_parsedStmtModel = queryStmt;
            m_parserSourceFormat = parserSourceFormat;
        }

        public QueryStatement getParsedStatementModel( )
        {
            return m_parsedStmtModel;
        }
        
        public SQLQuerySourceFormat getParserSourceFormat( )
        {
            return m_parserSourceFormat;
        }
        
        private QueryStatement m_parsedStmtModel;
        private SQLQuerySourceFormat m_parserSourceFormat;
    }

    private QueryModelProcessor( )
    {
    }
    
    private static final String CONNECTION_INFO_TYPE = "org.eclipse.datatools.connectivity.sqm.core.connection.ConnectionInfo";

    private static final String sm_className = QueryModelProcessor.class.getName( );
    private static QueryModelProcessor sm_instance = null;
    

}
