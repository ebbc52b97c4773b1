package com.obvivio.data.oda.jdbc.sqm.dialect.model.impl;

import com.obvivio.data.oda.jdbc.sqm.dialect.DatabaseVendorType;
import com.obvivio.data.oda.jdbc.sqm.dialect.model.SqmValueExpressionFunction;
import com.obvivio.data.oda.jdbc.sqm.internal.spec.impl.QueryExprHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.datatools.connectivity.sqm.core.definition.DatabaseDefinition;
import org.eclipse.datatools.modelbase.sql.query.QueryValueExpression;
import org.eclipse.datatools.modelbase.sql.query.ValueExpressionFunction;
import org.eclipse.datatools.modelbase.sql.query.ValueExpressionSimple;
import org.eclipse.datatools.modelbase.sql.query.impl.ValueExpressionFunctionImpl;

/**
 * Specialized ValueExpressionFunction model class implementation.
 * Provides JDBC ODA specific support for converting a standard SQL function to its dialect-specific protocol,
 * for its argument values to be set via JDBC prepared-statement method calls.
 */
public class SqmValueExpressionFunctionImpl extends ValueExpressionFunctionImpl 
    implements SqmValueExpressionFunction
{
    // logger of this class
    private static String sm_className = SqmValueExpressionFunctionImpl.class.getName();
    private static Logger sm_logger = Logger.getLogger( sm_className );

    // prefix strings to structure a log message's content
    private static final String LOG_NEW_BULLET = "\n * ";
    
	/**
	 * Outer key is the vendor name from DatabaseVendorType; inner map is standard function name to
	 * dialect text. Both caches are built once and then only read.
	 */
	private static volatile Map< String, Map< String, String > > sm_dbFunctionNameMap;   
    /**
     * Same vendor keys, but the values are expression templates that are copied for each
     * conversion, so the cached templates are never handed out or changed.
     */
    private static volatile Map< String, Map< String, ValueExpressionFunction > > sm_dbFuncTemplates;
    
     /**
      * Returns the database dialect equivalent string for the specified standard SQL function
      * based on specification of the currently mapped SQL dialect(s).
      * If function signature is different from standard SQL or function is not supported, the specified function is returned.
      * @param stdSQLFuncName  SQL function name specified in the SQL syntax definition
      * @param dbDefn  a relational database definition that
      * corresponds to the SQL query expression
      * @return corresponding database-specific SQL function name
      */
     public static String getSQLDialectFunctionName( String stdSQLFuncName, DatabaseDefinition dbDefn )
     {
        final String methodName = "getSQLDialectFunctionName(String,DatabaseDefinition)";
        // A null or blank name is returned unchanged, with no vendor lookup.
        if( stdSQLFuncName == null || stdSQLFuncName.trim().length()== 0 )
            return stdSQLFuncName;
      
        String dbFuncName = null;
        DatabaseVendorType dbType = new DatabaseVendorType( dbDefn );
        // A vendor with no entry gives null here, and the standard name is kept.
        Map<String,String> dbFuncMap = getSQLDialectFunctionNameMap( dbType );
        if( dbFuncMap != null )
            dbFuncName = dbFuncMap.get( stdSQLFuncName );
        
        // some unique dialect handling
        if( dbFuncName == null && dbType.isPostgres() )
        {
            // add special handling of lower-case function names for Postgres
            dbFuncName = stdSQLFuncName.toLowerCase();
        }
        
        // use the new SQL dialect function, if applicable
        String effectiveFuncName = (dbFuncName != null) ? dbFuncName : stdSQLFuncName;
        
        // Only names that were actually changed are logged, so an unmapped function produces no
        // trace.
        if( sm_logger.isLoggable( Level.FINEST ) && ! stdSQLFuncName.equals( effectiveFuncName ) )
        {
            // log SQL function names mapped to a non-generic dialect
            sm_logger.logp( Level.FINEST, sm_className, methodName,
                "SQL generic function name: {0}, corresponding SQL dialect function name: {1} for {2}",
                new Object[]{ stdSQLFuncName, effectiveFuncName, dbType } );
        }
        return effectiveFuncName;    
     }
     

    /**
     * Returns and caches the generic SQL function name to database-specific function name map for the specified dialects.
     * Only supports mappings for functions with differences in function name and/or signature.
     * @return  mapping of dbFunctionName keyed by sqmFunctionName
     */
    private static Map<String,String> getSQLDialectFunctionNameMap( DatabaseVendorType dbType )
    {
        // Double-checked creation: the map is built at most once under the class lock; later calls
        // only read it.
        if( sm_dbFunctionNameMap == null )
        {
            synchronized( SqmValueExpressionFunctionImpl.class )
            {
                if( sm_dbFunctionNameMap == null )
                {
                    Map<String,Map<String,String>> dbFunctionNameMap = new HashMap<String,Map<String,String>>();

                    // the following may not support all special cases for a target database
                        
                    // setup informix special-cases
                    Map<String, String> infxFuncNameMap = new HashMap<String,String>();
                    // Map keys must equal DatabaseVendorType.getVendorName() exactly, or that
                    // vendor falls back to the standard name.
                    dbFunctionNameMap.put( "Informix", infxFuncNameMap );
                    infxFuncNameMap.put( SqmValueExpressionFunction.FUNCTION_CURRENT_TIMESTAMP, "CURRENT" );  // Informix is missing the ANSI -CURRENT_TIMESTAMP standard function for returning dbms date-time
                    infxFuncNameMap.put( SqmValueExpressionFunction.FUNCTION_CURRENT_DATE, "TODAY" );  // Informix is missing the ANSI -CURRENT_DATE standard function for returning dbms date-time
                    // setup Microsoft SQL Server special-cases
                    Map<String, String> mssqlServerFuncNameMap = new HashMap<String,String>();
                    dbFunctionNameMap.put( "SQL Server", mssqlServerFuncNameMap );
                    // The value is a full expression, not just a name: GETDATE() as a float has
                    // the day in its integer part, so FLOOR drops the time of day and the value is
                    // converted back to datetime at midnight.
                    mssqlServerFuncNameMap.put( SqmValueExpressionFunction.FUNCTION_CURRENT_DATE,
                            "CONVERT(datetime, FLOOR( CONVERT(float, GETDATE())))" );  // MSSQL Server implementation to round-down to current (mid)night, before the time allotment
                    mssqlServerFuncNameMap.put( SqmValueExpressionFunction.FUNCTION_CHAR_LENGTH, "LEN" );  // MSSQL Server implementation
                    mssqlServerFuncNameMap.put( SqmValueExpressionFunction.FUNCTION_CEIL, "CEILING" );  // MSSQL Server implementation
                    // setup Oracle special-cases
                    Map<String, String> oracleFuncNameMap = new HashMap<String,String>();
                    dbFunctionNameMap.put( "Oracle", oracleFuncNameMap );
                    oracleFuncNameMap.put( SqmValueExpressionFunction.FUNCTION_CURRENT_DATE,
                            "TRUNC(CURRENT_DATE)" );   // Oracle does support ANSI -CURRENT_DATE standard function for returning dbms date-time,
                                                                //   but Oracle's dateTime implementation includes time-of-day down to millisecond resolution.  So remove time-of-day portion
                    oracleFuncNameMap.put( SqmValueExpressionFunction.FUNCTION_CHAR_LENGTH, "LENGTH" );  // Oracle implementation
                    sm_dbFunctionNameMap = dbFunctionNameMap;   // published only once filled
                }
            }
        }

        // return the dbms-specific non-standard function-name to use
        return sm_dbFunctionNameMap.get( dbType.getVendorName() );
    }

    /**
     * Returns an equivalent ValueExpressionFunction query expression compatible for
     * a database's SQL statement parsing protocol.
     * @param dbDefn  a relational database definition that
     * corresponds to the SQL query expression
     * @return  converted query expression in the specified dbms-specific protocol
     */
    public ValueExpressionFunction convertToSQLDialectProtocol( DatabaseDefinition dbDefn )
    {        
        final String methodName = "convertToSQLDialectProtocol(DatabaseDefinition)";

        // get corresponding equivalent function expression for named database
        DatabaseVendorType dbType = new DatabaseVendorType( dbDefn );
        String funcName = getName();
        // The vendor's own template is tried first; the generic template is used only when the
        // vendor has none for this name.
        ValueExpressionFunction dbFuncTempl = getDbFunctionTemplate( dbType, funcName );
        if( dbFuncTempl == null )
        {
            // check if the database version matches the generic dbms
            dbFuncTempl = getDbFunctionTemplate( DatabaseVendorType.GENERIC_VENDOR_TYPE, funcName );
        }

        if( dbFuncTempl != null )
        {
            // log SQL function names mapped to a dialect
            sm_logger.logp( Level.FINEST, sm_className, methodName,
                "SQL function name: {0}, corresponding SQL Dialect function template ({1}) for {2}.",
                new Object[]{ funcName, dbFuncTempl, dbType } );
        }
        
        // The template is copied before arguments are added, so the cached template stays free of
        // call arguments and can be reused.
        if( dbFuncTempl != null )
        {
            // get a copy of the database function expression template
            ValueExpressionFunction newDbFunc =
                (ValueExpressionFunction) QueryExprHelper.copyQueryExpression( dbFuncTempl );
            
            // transfer arguments to database-specific function
            List<QueryValueExpression> funcArgs = getDbFuncArguments( dbType );

            // need to set call arguments to the last function in the function conversion template
            List<QueryValueExpression> newDbFuncArgs = newDbFunc.getParameterList();
            // For nested templates the call arguments go to the innermost function. For example,
            // SQL Server TRIM(x) uses the template LTRIM(RTRIM()), and x is added to RTRIM, which
            // gives LTRIM(RTRIM(x)).
            if( newDbFunc instanceof SqmValueExpressionFunctionImpl )
                newDbFuncArgs = ((SqmValueExpressionFunctionImpl)newDbFunc).getNestedParameterList();
            // append call arguments to last function in the conversion template
            newDbFuncArgs.addAll( funcArgs );
            
            if( sm_logger.isLoggable( Level.FINEST ) )
            {
                StringBuffer logMsg = new StringBuffer();
                
                // log final SQL Dialected function arguments; trace nested functions, if any
                logMsg.append( "\n converted dialect function arguments:" );
                for( QueryValueExpression newDbFuncArg : newDbFuncArgs )
                {
                    logMsg.append( LOG_NEW_BULLET );
                    if( newDbFuncArg instanceof ValueExpressionSimple )
                        logMsg.append( ((ValueExpressionSimple)newDbFuncArg).getValue() );
                    else
                        logMsg.append( newDbFuncArg );
                }

                sm_logger.logp( Level.FINEST, sm_className, methodName, logMsg.toString() );
            }
            
            // return the function mapped to a dialect
            return newDbFunc;
        }
       
        // return this generic SQL function by default
        return this;
    }
    
    /**
     * Returns a query expression for the specified database, if the specified SQL function matches
     * a standard SQL function name and requires an equivalent dbms-specific function.
     * 
     * @param dbVendorType  a dbms identifier that
     * corresponds to the SQL query expression
     * @return  dbms-specific query expression template, or null if dbms-function is same as SQL function
     */
    private static ValueExpressionFunction getDbFunctionTemplate( DatabaseVendorType dbVendorType, String sqmFuncName )
    {
        // check the specified dbms version and its function name
        Map<String,ValueExpressionFunction> dbFuncMap = getDbFuncTemplates( dbVendorType );
        // Null means either that the vendor has no templates or that this function needs no
        // conversion for it.
        return (dbFuncMap != null ) ? dbFuncMap.get( sqmFuncName ) : null;        
    }
    
    /**
     * Returns a cache of dbms-specific function templates for various databases, if any
     * 
     * @param dbType a relational database definition that corresponds to the SQL query expression
     * @return  db-specific function templates, if any
     */
     private static Map<String,ValueExpressionFunction> getDbFuncTemplates( DatabaseVendorType dbType )
    {
         // Built once, in the same double-checked way as the name map.
         if( sm_dbFuncTemplates == null )
         {
             synchronized( SqmValueExpressionFunction.class )
             {
                if( sm_dbFuncTemplates == null )
                {
                    Map<String,Map<String,ValueExpressionFunction>> dbFuncTemplates = new HashMap<String,Map<String,ValueExpressionFunction>>();

                    Map<String,ValueExpressionFunction> genericDbFuncs;

                    // the following may not support all special cases for a target database
                    
                    // setup special/required function conversions in generic SQL that are missing across various ODBC compliant dbms
                    genericDbFuncs = new HashMap<String,ValueExpressionFunction>();
                    // The generic entry is the fallback for every vendor that has no template for
                    // the function.
                    dbFuncTemplates.put( DatabaseVendorType.GENERIC_VENDOR_TYPE.getVendorName(), genericDbFuncs );
                    // build function expression template for CEIL conversion
                    genericDbFuncs.put( FUNCTION_CEIL, createFunctionTemplate( FUNCTION_CEIL, null ) );
                    
                    // setup IBM DB2 function template
                    Map<String, ValueExpressionFunction> db2Funcs = new HashMap<String,ValueExpressionFunction>();
                    // The DB2 CHAR_LENGTH template has no fixed arguments; the CODEUNITS32
                    // argument is added per call in getDbFuncArguments.
                    dbFuncTemplates.put( "DB2 UDB", db2Funcs );
                    // create function new SQL:1999 char_length standard value-expression, with codeunits32 argument
                    db2Funcs.put( FUNCTION_CHAR_LENGTH, createFunctionTemplate( FUNCTION_CHAR_LENGTH, null ) );
                    
                    // setup Microsoft SQL function template
                    Map<String, ValueExpressionFunction> mssqlServerFuncs = new HashMap<String,ValueExpressionFunction>();
                    dbFuncTemplates.put( "SQL Server", mssqlServerFuncs );
                    // build nested-function template expression for function TRIM( str_expr ) support,
                    //    it's nested inside function LTRIM( rtrim($1) )
                    ValueExpressionFunction rtrimFunc = createFunctionTemplate( FUNCTION_RTRIM, null );
                    // The empty RTRIM template is the only predefined argument of LTRIM, so
                    // getNestedParameterList finds it at index 0 and the caller's string goes
                    // inside it.
                    mssqlServerFuncs.put( FUNCTION_TRIM, 
                            createFunctionTemplate( FUNCTION_LTRIM, new ValueExpressionFunction[]{ rtrimFunc } ) );
                    sm_dbFuncTemplates = dbFuncTemplates;   // published only once filled
                }
             }
         }
         
         // return the function templates that are applicable for the specified dbType
         return sm_dbFuncTemplates.get( dbType.getVendorName() );
       
    }
    
    /**
     * Returns query expressions for the specified standard SQL function for a specific dbms' function syntax
     * 
     * @param dbType  a relational databaes type that corresponds to the SQL query expression
     * @return list of dbms-specific function call arguments, either converted from standard SQL arguments or a custom-built for the specified dbms function protocol 
     */
    private List<QueryValueExpression> getDbFuncArguments( DatabaseVendorType dbType )
    {
        List<QueryValueExpression> fromFuncArgs = getParameterList();
        List<QueryValueExpression> convertedFuncArgs = new ArrayList<QueryValueExpression>( fromFuncArgs.size() );

        String funcName = getName();
        // Only the first argument is kept. For example, CEIL(x, f) becomes CEIL(x), and any
        // arguments after the first are dropped.
        if( funcName.equals( FUNCTION_CEIL )
            && fromFuncArgs.size() >= 1 )
        {
            // ignore intermediate float-return-type specifier argument for CEIL function
            convertedFuncArgs.add( QueryExprHelper.copyQueryExpression( fromFuncArgs.get( 0 ) ) );
            return convertedFuncArgs;
        }
        else if( funcName.equals( FUNCTION_CHAR_LENGTH ) && dbType.isDB2() )
        {
            // add extra DB2 32-bit unicode arg in order to get length of surrogate pairs as 1 character
            copyArguments( fromFuncArgs, convertedFuncArgs );
            // CODEUNITS32 is added only when exactly one argument was given, so a call that
            // already passes a unit is not given a second one.
            if( convertedFuncArgs.size() == 1 )
                convertedFuncArgs.add( QueryExprHelper.createValueExpressionSimple( "CODEUNITS32", null ) );
            return convertedFuncArgs;
        }
        
        // Every other function keeps all its arguments, each copied so the new expression does not
        // share nodes with this one.
        return copyArguments( fromFuncArgs, convertedFuncArgs );
    }
    
    private static List<QueryValueExpression> copyArguments( List<QueryValueExpression> fromFuncArgs,
                                                             List<QueryValueExpression> toFuncArgs )
    {
        for( QueryValueExpression funcArg : fromFuncArgs )
            toFuncArgs.add( QueryExprHelper.copyQueryExpression( funcArg ) );
        return toFuncArgs;
    }
    
    /**
     * Helper method to build a function expression template to be used for constructing a dbms-specific equivalent for the Core SQL function.
     * Only constant arguments or nested function expressions as arguments are supported in the template.
     * @param funcName  dbms-specific function name to be used for generating the function's signature
     * @param argPredefinedValues optional set of pre-determined argument values, and/or additional function calls that will not be set 
     * @return a function expression template
     */
    private static ValueExpressionFunction createFunctionTemplate( String funcName, Object[] argPredefinedValues )
    {
        List<QueryValueExpression> funcArgList;
        
        // build argument list
        int numArgs = (argPredefinedValues != null )? ( argPredefinedValues.length + 1 ) : 0;  // reserve an extra arg slot for deferred args
        // The size is only a capacity hint: one slot for each predefined value plus one for the
        // arguments added later, for example 2 for LTRIM(RTRIM()).
        funcArgList = new ArrayList<QueryValueExpression>( numArgs );
        if( argPredefinedValues != null )
        {
            for( int i=0; i<argPredefinedValues.length; i++ )
            {
                // construct each predefined arg expression
                Object argValue = argPredefinedValues[i];
                // String values are wrapped as simple value expressions. Values that are neither a
                // String nor a QueryValueExpression are silently skipped.
                if( argValue instanceof String )
                    argValue = QueryExprHelper.createValueExpressionSimple( (String)argValue, null );
                if( argValue instanceof QueryValueExpression )
                    funcArgList.add( (QueryValueExpression)argValue );
            }
        }
        
        // The template has no data type (null), and its argument list holds only the predefined
        // values.
        return QueryExprHelper.createValueExpressionFunction( funcName, funcArgList, null );
    }
    
    private List<QueryValueExpression> getNestedParameterList()
    {
        // The loop follows the first argument while it is a function, so it reaches the innermost
        // function however deep the nesting goes.
        List parameterList = getParameterList();
        // traverse the function hierarchy, if more than 1 nested function is identified in the function hierarchy
        while( !parameterList.isEmpty() && parameterList.get(0) instanceof ValueExpressionFunction )
            parameterList = ((ValueExpressionFunction) parameterList.get(0)).getParameterList();
        // The list returned is the live parameter list of the innermost function, so adding to it
        // changes that function in place.
        return parameterList;
    }
}
