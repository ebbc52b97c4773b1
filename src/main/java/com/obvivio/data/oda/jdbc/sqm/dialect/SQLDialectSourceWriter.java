package com.obvivio.data.oda.jdbc.sqm.dialect;

import com.obvivio.data.oda.jdbc.sqm.dialect.model.SqmQuerySelectStatement;
import com.obvivio.data.oda.jdbc.sqm.dialect.model.SqmResultColumn;
import com.obvivio.data.oda.jdbc.sqm.dialect.model.SqmValueExpressionColumn;
import com.obvivio.data.oda.jdbc.sqm.dialect.model.SqmValueExpressionCombined;
import com.obvivio.data.oda.jdbc.sqm.dialect.model.SqmValueExpressionFunction;
import com.obvivio.data.oda.jdbc.sqm.dialect.model.impl.SqmValueExpressionFunctionImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.data.oda.jdbc.dbprofile.model.CustomQuerySourceFormat;
import org.eclipse.datatools.connectivity.sqm.core.definition.DatabaseDefinition;
import org.eclipse.datatools.modelbase.sql.query.SQLQueryObject;
import org.eclipse.datatools.modelbase.sql.query.ValueExpressionCombinedOperator;
import org.eclipse.datatools.modelbase.sql.query.ValueExpressionFunction;
import org.eclipse.datatools.modelbase.sql.query.util.SQLQuerySourceWriter;

/**
 *
 * Extension of the DTP SQL query source writer that generates SQL text from SqmQuery statement and clauses
 * in the dialect of the target database.
 */
public class SQLDialectSourceWriter extends SQLQuerySourceWriter
{
	/** this class name */
	private static String sm_className = SQLDialectSourceWriter.class.getName( );
	
	/** Logger handle */
	private static Logger sm_logger = Logger.getLogger( sm_className );

	/** The database definition object for the destination query language format */
	private DatabaseDefinition m_dbDefn;
	
    /*
     * Overrides to obtain reference to the database definition object.
     * @see org.eclipse.datatools.modelbase.sql.query.util.SQLQuerySourceWriter#appendSpecificSQL(org.eclipse.datatools.modelbase.sql.query.QuerySelectStatement, java.lang.StringBuffer)
     */
    protected void appendSpecificSQL( SqmQuerySelectStatement selectStmt, StringBuffer sb )
    {
        // This is used only as the method label in the log record.
        final String methodName = "appendSpecificSQL(SqmQuerySelectStatement,StringBuffer)";	//$NON-NLS-1$

        // initialize internal database definition object
        initDatabaseDefinition( selectStmt );
        
        // if internal db definition object is not initialized, the SQL will not be generated into protocol-specific syntax
        if( m_dbDefn == null )
        {
            // log problem                
            Object sqlFormat = ( selectStmt == null || selectStmt.getSourceInfo( ) == null )	? 
                   null : selectStmt.getSourceInfo( ).getSqlFormat( );
            // The SQL is still generated below, but without dialect-specific conversion.
            sm_logger.logp( Level.INFO, sm_className, methodName,
                            "No database definition available in QuerySelectStatement source format ({0}) to generate SQL dialect syntax.", //$NON-NLS-1$
                            sqlFormat );
        }
        
		// The parent call runs even when m_dbDefn is null, so SQL is always produced.
		super.appendSpecificSQL( selectStmt, sb );
	}

    /*
     * Override to attempt initializing the database definition object, if had not done yet.
     */
    protected void appendSpecificSQL( SqmResultColumn result, StringBuffer sb )
    {
        // The first query object that carries a definition fixes the dialect for the rest of this
        // writer's output.
        initDatabaseDefinition( result );
        super.appendSpecificSQL( result, sb );
    }

    /*
     * Override to attempt initializing the database definition object, if had not done yet.
     */
    protected void appendSpecificSQL( SqmValueExpressionColumn column, StringBuffer sb )
    {
        initDatabaseDefinition( column );
        super.appendSpecificSQL( column, sb );
    }
    
    /*
     * Override to attempt initializing the database definition object, if had not done yet.
     */
    protected void appendSpecificSQL( SqmValueExpressionCombined exprCombined, StringBuffer sb )
    {
        initDatabaseDefinition( exprCombined );
        super.appendSpecificSQL( exprCombined, sb );
    }
    
    /*
     * Override to convert a to-be generated SQL function object to the protocol-specific function.
     */
    protected void appendSpecificSQL( SqmValueExpressionFunction function, StringBuffer sb )
    {
        // m_dbDefn may still be null here, so the conversion must cope with a null definition.
        initDatabaseDefinition( function );

    	// converts the function object to the corresponding syntax supported by the target dialect
        ValueExpressionFunction dbFunction = function.convertToSQLDialectProtocol( m_dbDefn );
        
    	// generates the protocol-specific SQL representation of the converted function object
        super.appendSpecificSQL( dbFunction, sb );
    }
    
    /**
     * Initializes the internal database definition object for the destination query language format.
     */
    private void initDatabaseDefinition( SQLQueryObject queryObj )
    {
        // if db definition is not already set, then use given queryObj to initialize it 
        if( m_dbDefn != null )
            return;
        
        // This may store null, which lets a later query object try again.
        m_dbDefn = getDatabaseDefinition( queryObj );
    }

    /**
     * Static helper method to obtain the database definition object from the specified query object.
     */
    public static DatabaseDefinition getDatabaseDefinition( SQLQueryObject queryObject )
    {
        CustomQuerySourceFormat sqlFormat = getSourceFormat( queryObject );
        return ( sqlFormat == null ) ? null : sqlFormat.getDatabaseDefinition( );
    }
    
    /*
     * Obtains the CustomQuerySourceFormat object from the given query object.
     */
    private static CustomQuerySourceFormat getSourceFormat( SQLQueryObject queryObject )
    {
    	if( queryObject == null || queryObject.getSourceInfo( ) == null )
    		return null;
    	
		Object sqlFormat = queryObject.getSourceInfo( ).getSqlFormat( );
		
		// Any other source format type yields null, so no dialect applies.
		return ( sqlFormat instanceof CustomQuerySourceFormat ) ? (CustomQuerySourceFormat)sqlFormat : null;
    }

	/*
	 * Override to convert the specified identifier in the value expression
	 * to a protocol-specific identifier format.
	 * @see org.eclipse.datatools.modelbase.sql.query.util.SQLQuerySourceWriter#appendIdentifier(java.lang.StringBuffer, java.lang.String)
	 */
	protected void appendIdentifier( StringBuffer sb, String ident )
	{
		// The writer's single quote character is widened to a string for the helper.
		String convertedIdentifier = convertIdentifierToSQLFormat( ident, getDelimitedIdentifierQuote( ) );
		super.appendIdentifier( sb, convertedIdentifier );
	}
	
    /*
	 * Returns the specified SQL identifier in the protocol-specific format,
	 * using the given delimiter quote character.
     */
    private String convertIdentifierToSQLFormat( String catalogIdentifier, char idDelimiterQuote )
    {
    	return SQLDialectNameHelper.convertIdentifierToSQLFormat( catalogIdentifier, String.valueOf( idDelimiterQuote ), m_dbDefn );
    }
	
    /*
	 * Override to convert the predefined argument name to a protocol-specific function name.
	 * @see org.eclipse.datatools.modelbase.sql.query.util.SQLQuerySourceWriter#appendSpecialRegisterName(java.lang.StringBuffer, java.lang.String)
	 */
	protected void appendSpecialRegisterName( StringBuffer sb, String regName )
	{
		// Special register names are mapped through the same function-name conversion as regular
		// functions.
		String dbFunctionName = SqmValueExpressionFunctionImpl.getSQLDialectFunctionName( regName, m_dbDefn );
		super.appendSpecialRegisterName( sb, dbFunctionName );
	}

    /*
	 * Override to convert a to-be generated SQL function name to the protocol-specific function name.
	 * @see org.eclipse.datatools.modelbase.sql.query.util.SQLQuerySourceWriter#appendFunctionName(java.lang.StringBuffer, java.lang.String)
	 */
	protected void appendFunctionName( StringBuffer sb, String funcName )
	{
		String dbFunctionName = SqmValueExpressionFunctionImpl.getSQLDialectFunctionName( funcName, m_dbDefn );
		super.appendFunctionName( sb, dbFunctionName );
	}

    /*
	 * This checks the converting of the combined operator object so that
	 * its appended text is as reported by the target database, eg. for
	 * Microsoft SQL Server, uses '+' for the concatenate operator.
     * @see org.eclipse.datatools.modelbase.sql.query.util.SQLQuerySourceWriter#appendSpecificSQL(org.eclipse.datatools.modelbase.sql.query.ValueExpressionCombinedOperator, java.lang.StringBuffer)
     */
    protected void appendSpecificSQL( ValueExpressionCombinedOperator op, StringBuffer sb )
    {
    	if( op != null )
    	{
    		// A null result means the operator has no vendor-specific form.
    		String dbOperator = getDbOperator( op.getValue( ) );
    		
	    	// use the db-specific operator if found
	    	if( dbOperator != null )
	    	{
			    appendOperator( sb, dbOperator );
			    // This returns early so the parent does not append the default operator as well.
			    return;
	    	}
    	}
    	
    	// This handles a null operator and any operator without a vendor-specific form.
    	super.appendSpecificSQL( op, sb );
    }

    /*
     * This method verifies the specified operator is a dbType-specific corresponding operator.
     * Returns the db-specific operator string if found, or null if not (to use default operator).
     */
    private String getDbOperator( int combinedExprOperator )
    {
    	// for now, we are only taking care of concatenate operator
    	if( combinedExprOperator == ValueExpressionCombinedOperator.CONCATENATE ) 
    	{
            // Microsoft SQL Server uses '+' for concatenation
			DatabaseVendorType dbType = new DatabaseVendorType( m_dbDefn );
			// With a null definition the vendor name is empty, so this check fails and the default
			// operator is kept.
			if( dbType.isMSSQLServer( ) ) 
			{
				 return "+";    //$NON-NLS-1$
			}
    	}
    	
		return null;
    }
}
