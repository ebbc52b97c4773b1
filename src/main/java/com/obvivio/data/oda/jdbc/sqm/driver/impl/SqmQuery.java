package com.obvivio.data.oda.jdbc.sqm.driver.impl;

import com.obvivio.data.oda.jdbc.sqm.internal.spec.impl.QueryModel;
import com.obvivio.data.oda.jdbc.sqm.nls.Messages;
import com.obvivio.data.oda.jdbc.sqm.spec.impl.ExprValidator;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.data.oda.jdbc.dbprofile.impl.DBProfileStatement;
import org.eclipse.datatools.connectivity.IConnectionProfile;
import org.eclipse.datatools.connectivity.oda.IParameterMetaData;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.spec.QuerySpecification;
import org.eclipse.datatools.connectivity.oda.spec.basequery.AtomicQuery;
import org.eclipse.datatools.connectivity.oda.spec.basequery.CombinedQuery;
import org.eclipse.datatools.connectivity.oda.spec.util.QuerySpecificationHelper;
import org.eclipse.datatools.connectivity.oda.spec.util.ValidatorUtil;

/**
 * A query on a database profile connection that applies an optional
 * query specification to the query text.
 */
public class SqmQuery extends DBProfileStatement 
        implements IQuery
{
    public static final String BASE_DATA_SET_ID = 
            "org.eclipse.birt.report.data.oda.jdbc.JdbcSelectDataSet"; //$NON-NLS-1$
    
    private static String sm_className = SqmQuery.class.getName( );
    private static Logger sm_logger = Logger.getLogger( sm_className );
    
    /**
     * Used to fetch the profile lazily at prepare time; the raw JDBC connection goes to the base
     * statement in the constructor.
     */
    private SqmProfileConnection m_connection;
    private QuerySpecification m_querySpec;
    /**
     * Built during prepare only when the spec needs processing; while it is null there is no
     * deferred binding and the setters bind at once.
     */
    private QueryModel m_queryModel;
    /**
     * Null until a prepare succeeds.
     */
    private String m_preparedQueryText;
    /**
     * Caller's parameter values keyed by the caller's id, created on the first deferred set.
     */
    private Map<Integer,Object> m_parameterValues;
    
   /**
    * Constructs a SqmQuery associated with an <code>SqmProfileConnection</code>.
    * @param connection  A valid SQM connection
    * @throws OdaException 
    */
    SqmQuery( SqmProfileConnection connection ) throws OdaException
    {
        // The base statement needs the raw connection when it is constructed; the profile is read
        // later through m_connection.
        super( connection.getRawConnection() );
        m_connection = connection;
    }
    
    private IConnectionProfile getDbProfile()
    {
        return (m_connection != null) ? m_connection.getDbProfile() : null;
    }

	@Override
	public QuerySpecification getSpecification()
	{
		return m_querySpec;
	}

	@Override
	public void  setSpecification( QuerySpecification querySpec ) 
			throws OdaException, UnsupportedOperationException
	{
	    // The spec is only stored; it takes effect at the next prepare, because addQuerySpec reads
	    // it there.
	    m_querySpec = querySpec;
	}
	
	private static boolean isResultSetSpecEmpty( QuerySpecification querySpec )
	{
	    // A spec that carries only a base query counts as empty here.
	    return querySpec == null ||
               !querySpec.hasResultSetSpecification();
	}
	
	@Override
	public void prepare( String queryText ) throws OdaException
	{
		final String methodName = "prepare(String)"; //$NON-NLS-1$
		sm_logger.entering( sm_className, methodName );
		sm_logger.logp( Level.FINE, sm_className, methodName,
		        "Preparing query text: {0}", queryText ); //$NON-NLS-1$
		
		// Cleared first so a failed prepare leaves getEffectiveQueryText null rather than the
		// earlier text.
		m_preparedQueryText = null; // resets first
		String modifiedText = addQuerySpec( queryText );
		
		try
		{
		    super.prepare( modifiedText );
		}
		catch( OdaException ex )
		{
		    sm_logger.logp( Level.SEVERE, sm_className, methodName,
		            Messages.bind( "Unable to prepare query: {0}",  //$NON-NLS-1$
		                    modifiedText ), ex );
		    // The exception is rethrown unchanged after being logged with the text that failed.
		    throw ex;
		}
		
		m_preparedQueryText = modifiedText; // saves the text after super.prepare()
		sm_logger.logp( Level.FINE, sm_className, methodName,
		        "Effective query text prepared: {0}", m_preparedQueryText ); //$NON-NLS-1$
		
		sm_logger.exiting( sm_className, methodName );
	}
	
	public String getEffectiveQueryText()
	{
	    return m_preparedQueryText;
	}
	
    private String addQuerySpec( String queryText ) throws OdaException
    {
        final String methodName = "addQuerySpec(String)"; //$NON-NLS-1$
        // Reset so a prepare without a spec does not leave an earlier model, or the values cached
        // for it, driving deferral and binding.
        m_queryModel = null;    // resets
        m_parameterValues = null;
        if( m_querySpec == null )
            return queryText;   // no change
        
        // No result set spec, no base query and no parameter values means the text passes
        // through and no model is built.
        if( isResultSetSpecEmpty( m_querySpec ) &&
            m_querySpec.getBaseQuery() == null &&
            m_querySpec.getParameterValues().isEmpty() )
            return queryText;   // no change
        
        IConnectionProfile dbProfile = getDbProfile();
        if( dbProfile == null )
        {
            // A spec that needs processing requires a profile; this throws rather than running the
            // unmodified text.
            throw new OdaException( Messages.sqmQuery_NO_DB_PROFILE );
        }

        // Parse the original query and its query spec into an internal query model
        m_queryModel = parse( queryText, m_querySpec, dbProfile, false );
        
        final String modifiedText = m_queryModel.getSQLTextForExecution();
        sm_logger.logp( Level.FINER, sm_className, methodName,
                "Revised query text for processed spec: {0}", modifiedText );   //$NON-NLS-1$
        
        return modifiedText;
    }
    
    /**
     * Parses the specified query and its query specification into an internal query model.
     * @param prepareQueryText  The query text as passed to IQuery.prepare
     * @param querySpec The QuerySpecification to associate with the query text; could
     *      contain a BaseQuery instead of query spec
     * @param dbProfile The database profile to use for the query
     * @param forCombiningQuery Indicates if spec is for an IQuery to be combined
     * @return  A query model instance of the parsed query
     * @throws OdaException   If failed to parse the query
     */
    public static QueryModel parse( String prepareQueryText, QuerySpecification querySpec,
            IConnectionProfile dbProfile, boolean forCombiningQuery )
            throws OdaException
    {
        final String methodName = "parse(String,QuerySpecification,IConnectionProfile,boolean)"; //$NON-NLS-1$
        // Null when either is missing; addQuerySpec only calls with both non-null.
        if( querySpec == null || dbProfile == null )
            return null;    // nothing to parse; requires both
        
        // Determine the query text to parse
        if( prepareQueryText == null || prepareQueryText.trim().isEmpty() )
        {
            // Blank text, whether null or whitespace only, means the spec's base query supplies
            // the text; a combined query is parsed as a whole and returned directly.
            if( QuerySpecificationHelper.hasCombinedQuery( querySpec ) )
                return parseCombinedQuerySpec( querySpec, dbProfile );
        
            // use the query text of the atomic query in the query spec
            AtomicQuery atomicQuery = QuerySpecificationHelper.getAtomicQuery( querySpec );
            if( atomicQuery == null )
                throw new OdaException( Messages.sqmQuery_MISSING_ATOMIC_QUERY );
            // Validated before its text is read and parsed.
            atomicQuery.validate();
            prepareQueryText = atomicQuery.getQueryText();
        }
        
        sm_logger.logp( Level.FINER, sm_className, methodName,
                "Parsing query text: {0}", prepareQueryText ); //$NON-NLS-1$
        
        // parse the specified query text and its base query
        QueryModel queryModel = QueryModel.parse( prepareQueryText, dbProfile );
        // Marks models parsed as one side of a combined query.
        queryModel.setIsCombiningQuery( forCombiningQuery );
        queryModel.prepareParameterValues( querySpec );

        // Without a result set spec, the parsed text with prepared parameter values is the result.
        if( isResultSetSpecEmpty( querySpec ) )
            return queryModel;

        // add the specified resultSetSpecification to the query model
        return queryModel.addResultSetSpec( querySpec.getResultSetSpecification() );
    }

    /**
     * Parses the specified query specification of a combined query into an internal query model.
     * @param combinedQuerySpec The query specification containing a combined query
     * @param dbProfile The database profile to use for the query
     * @return  A query model instance of the parsed query
     * @throws OdaException   If failed to parse the query
     */
    private static QueryModel parseCombinedQuerySpec( QuerySpecification combinedQuerySpec, 
            IConnectionProfile dbProfile ) 
            throws OdaException
    {
        final String methodName = "parseCombinedQuerySpec(QuerySpecification,IConnectionProfile)"; //$NON-NLS-1$
        
        CombinedQuery combinedQuery = QuerySpecificationHelper.getCombinedQuery( combinedQuerySpec );
        
        try {
            // Both checks run before either side is parsed, so a malformed combined query fails
            // before any profile work.
            combinedQuery.validate();
            ExprValidator.validateBaseQuerySyntax( combinedQuery );
    
            sm_logger.logp( Level.FINEST, sm_className, methodName,
                    "Parsing left combining query..." ); //$NON-NLS-1$
            
            // parse the left combining query spec
            QueryModel targetModel =
                parse( null, combinedQuery.getLeftQuery(), dbProfile, true );
            
            sm_logger.logp( Level.FINEST, sm_className, methodName,
                    "Parsing right combining query..." ); //$NON-NLS-1$
            
            // parse the right combining query spec
            QueryModel sourceModel =
                parse( null, combinedQuery.getRightQuery(), dbProfile, true );
    
            sm_logger.logp( Level.FINEST, sm_className, methodName,
                    "Combining queries..." ); //$NON-NLS-1$
            
            // use left target query as the base, combining the right source query
            QueryModel combinedModel =
                    targetModel.combineWithQuery( sourceModel, combinedQuery, dbProfile );
            
            // The outer spec's result set spec applies to the combined model, not to either side.
            return combinedModel.addResultSetSpec( combinedQuerySpec.getResultSetSpecification() );
        }
        catch( OdaException ex ) {
            // re-throw exception with more informative details about the failed baseQuery
            throw ValidatorUtil.newBaseQueryException( combinedQuery, ex );
        }
    }

    @Override
    public IResultSet executeQuery() throws OdaException
    {
        final String methodName = "executeQuery"; //$NON-NLS-1$
        sm_logger.entering( sm_className, methodName );
        
        // Must run before super.executeQuery, because deferred values have only been cached so
        // far.
        bindCachedParameterValues();

        IResultSet result = null;
        try
        {
            result = super.executeQuery();
        }
        catch( OdaException ex )
        {
            sm_logger.logp( Level.SEVERE, sm_className, methodName,
                "Failed to execute query ({0})", getEffectiveQueryText() ); //$NON-NLS-1$
            
            // Only a failure under a result set spec is wrapped with that spec's details.
            if ( isResultSetSpecEmpty( m_querySpec ) )
                throw ex;   // no additional info to add
            
            // add to the exception chain the additional info on the query spec failed to execute
            throw ValidatorUtil.newResultSetSpecException( Messages.sqmQuery_EXEC_QUERY_SPEC_FAILED,
                    m_querySpec.getResultSetSpecification(), ex );
        }
        
        sm_logger.exiting( sm_className, methodName, result );
        
        return result;
    }
    
    /**
     * Defers actual binding of the parameter values until query execution time, 
     * since the QueryModel is created at query prepare time, and there at prepare time, 
     * it is unknown if a QuerySpecification may be set later prior to query execution.
     */
    private void bindCachedParameterValues() throws OdaException
    {
        final String methodName = "bindCachedParameterValues"; //$NON-NLS-1$
        
        // With no model nothing was deferred; the setters already bound directly.
        if( m_queryModel == null )
            return; // nothing to do

        // parameter values from the query spec, if any, take precedence
        // over any cached input parameter values
        if ( bindQuerySpecParameterValues() )
            return;    // done with binding of input param values
        
        // Neither filter variables nor cached values; nothing to bind.
        if( ! hasFilterVariableValues() && 
            getDeferredParameterCount() == 0 )
            return; // nothing to do

        // Performs actual query parameter value binding or setting here.
        // The set operations of the super member object are extended as follows:
        // Checks if the set operation should be deferred; otherwise 
        // forwards param value binding to this SqmQuery's super class;
        // the param value is cached so additional filterVar value can be added
        // and re-bound prior to execution.
        
        if( getDeferredParameterCount() == 0 )
        {
            // no deferred param value; simply bind all filter spec variable values
            int parameterId = getFilterParameterStartingId();
            // hasFilterVariableValues is true here, so the starting position is at least 1.
            setFilterVariableValues( parameterId );
            return;
        }
        
        // the m_queryModel tracks the count of static and dynamic variables to revise the
        // corresponding parameter value bindings, in the order it was added to the model.
        
        sm_logger.logp( Level.FINER, sm_className, methodName,
                "Binding all embedded and dynamic filter parameter values..." ); //$NON-NLS-1$
        
        // start by binding parameter value
        // for pre-filtered spec variables from actual query text
        int origParamId = 1;    // for retrieving original parameter value cached by the caller
        // Pre-filter variables take the first positions with the caller's own ids; each of ids
        // 1..count must have a cached value, or getDeferredParameterValue throws.
        int preFilterVariableCount = m_queryModel.getPreFilterSpecJoinVariableCount();
        for( ; origParamId <= preFilterVariableCount; origParamId++ )
        {
            setParameterValue( origParamId,     // identifies cached input value
                        getDeferredParameterValue( origParamId ) ); // uses original id
        }
        // nextParamId has advanced to next parameter position after origParamId
        int nextParamId = origParamId;
        
        // proceed to bind embedded and dynamic filter variable values in positional order,
        // starting at position after the pre-filtered spec variables, if any
        nextParamId = setFilterVariableValues( nextParamId );
        
        // set the dynamic parameter value, if any, in order encountered in the query text
        for ( ; origParamId <= getDeferredParameterCount(); origParamId++ )
        {
            // Example: 1 pre-filter variable, 2 filter variables and cached ids 1 to 3 give id 1
            // at position 1, filters at 2 and 3, then id 2 at 4 and id 3 at 5.
            setParameterValue( nextParamId,     // next position in query text
                                // gets the deferred input param value by the original id
                getDeferredParameterValue( origParamId ) );
            nextParamId++;
        }
    }
    
    /**
     * Spec parameter values replace every value set by the caller: ids 1..count are bound by
     * position, and true means cached values are ignored.
     */
    private boolean bindQuerySpecParameterValues() throws OdaException
    {
        if( m_queryModel != null && m_queryModel.hasParameterValues() )
        {
            // bind the given query spec's variable values to the
            // parameters in the action query
            int paramVarCount = m_queryModel.getParameterValuesCount();
            for( int paramId = 1; paramId <= paramVarCount; paramId++ )
            {
                setParameterValue( paramId, m_queryModel.getParameterVariableValue( paramId ) );
            }
            return true;
        }
        return false;
    }

    private boolean hasFilterVariableValues()
    {
        if ( m_queryModel != null )
            return m_queryModel.getFilterSpecVariableCount() > 0;
        return false;
    }
    
    private int setFilterVariableValues( int startAtParamId )
            throws OdaException
    {
        final String methodName = "setFilterVariableValues(int)"; //$NON-NLS-1$
        int parameterId = startAtParamId;
        
        int filterVarCount = m_queryModel.getFilterSpecVariableCount();
        if ( sm_logger.isLoggable( Level.FINER ) && filterVarCount > 0 )
        {
            sm_logger.logp( Level.FINER, sm_className, methodName,
                Messages.bind( 
                    "Setting parameter value for each of the {0} filter variables, starting at parameter position {1}.",  //$NON-NLS-1$
                    filterVarCount, parameterId ) );
        }
        for ( int i = 0; i < filterVarCount; i++ )
        {
            setParameterValue( parameterId, m_queryModel.getFilterSpecVariableValue( i ) );
            parameterId++;
        }
        // Returns the next free position; starting at 3 with 2 variables binds 3 and 4 and returns
        // 5.
        return parameterId;
    }
    
    /**
     * Gets the parameter position of the first filter spec variable.
     * The position is tied to the last of the query's original parameter count. 
     * For example, if a query has 2 parameters, and 3 filter variables will be added,
     * the first filter spec variable will be bound to parameter position #3.
     * This is used only when there is no deferred parameter value.
     * @return  If no spec variable, returns 0; else
     *      The parameter position number, starting at 1, of the first spec variable to bind;
     *      if it's unknown how many parameters are being used in the query, returns 1.
     */
    private int getFilterParameterStartingId()
    {
        final String methodName = "getFilterParameterStartingId()"; //$NON-NLS-1$
        int filterVarCount = m_queryModel.getFilterSpecVariableCount();
        if ( filterVarCount == 0 )
            return 0;   // sanity check, no filter variable
        
        // determine the original query parameter count
        int queryParamCount = 0;
        try
        {
            IParameterMetaData pmd = getParameterMetaData();
            if( pmd != null )
                queryParamCount = pmd.getParameterCount();
        }
        catch( OdaException ex )
        {
            // ignore; the parameter count stays unknown
        }
        
        // Example: 5 query parameters and 3 filter variables put the first filter variable at
        // position 3.
        if ( queryParamCount >= filterVarCount )
        {
            // order by its placement at the end of the query text's last parameter
            return queryParamCount - filterVarCount + 1;
        }
        
        // ensure to insert spec variable values after the named parameter values
        if( getParameterNameMap() != null )
        {
            // When the metadata count is unknown or too small, variables follow the named
            // parameters; 2 names start them at 3.
            int staticParamCount = getParameterNameMap().size();
            return staticParamCount + 1;
        }
        
        sm_logger.logp( Level.INFO, sm_className, methodName,
                "No query parameter metadata info. Set default dynamic parameter position at 1." ); //$NON-NLS-1$
        return 1;
    }
    
    /**
     * Binds through super.* directly, bypassing this class's setters so the value is bound rather
     * than cached again.
     */
    private void setParameterValue( int parameterId, Object variableValue )
        throws OdaException
    {
        final String methodName = "setParameterValue(int,Object)"; //$NON-NLS-1$
        
     // check if logging is enabled, to avoid unnecessary string composition of variableValue
        if( sm_logger.isLoggable( Level.FINEST ) )
        {
            sm_logger.logp( Level.FINEST, sm_className, methodName,
                    Messages.bind( "Setting parameter position {0}, value type: {1}, value: ({2}).",  //$NON-NLS-1$
                            new Object[]{ parameterId,
                                    variableValue == null ? "null" : variableValue.getClass().getName(), //$NON-NLS-1$
                                    variableValue } ) );
        }
        
        if ( variableValue == null )
        {
            super.setNull( parameterId );
        }
        else if ( variableValue instanceof String )
        {
            super.setString( parameterId, (String) variableValue );
        }
        else if ( variableValue instanceof Integer )
        {
            super.setInt( parameterId, (Integer) variableValue );
        }
        else if ( variableValue instanceof Double )
        {
            super.setDouble( parameterId, (Double) variableValue );
        }
        else if ( variableValue instanceof Boolean )
        {
            super.setBoolean( parameterId, (Boolean) variableValue );
        }
        else if ( variableValue instanceof BigDecimal )
        {
            super.setBigDecimal( parameterId, (BigDecimal) variableValue );
        }
        else if ( variableValue instanceof Time )
        {
            super.setTime( parameterId, (Time) variableValue );
        }
        else if ( variableValue instanceof Timestamp )
        {
            super.setTimestamp( parameterId, (Timestamp) variableValue );
        }
        else if ( variableValue instanceof Date )
        {
            super.setDate( parameterId, (Date) variableValue );
        }
        else
        {
            // Types without a branch here, such as Long or Float, go through setObject.
            super.setObject( parameterId, variableValue );
        }
    }

	@Override
	public void close() throws OdaException
	{
		if ( m_queryModel != null )
		{
		    // The model is closed before the base statement and then cleared, so it is not reused.
		    m_queryModel.close();
		    m_queryModel = null;
		}
		
	    super.close();
	}
	
    /*
     * Methods affected by deferred parameter value binding
     */

    @Override
    public void clearInParameters() throws OdaException
    {
        m_parameterValues = null;   // the deferred values too
        super.clearInParameters();
    }

    @Override
    public void  setString( int parameterId, String value )
            throws OdaException
    {
        // While deferral is on, values are cached under the caller's id and bound only at
        // executeQuery, possibly at a shifted position.
        if ( defersParameterValueBinding() )
        {
            cacheParameterValue( parameterId, value );
        }
        else
        {
            super.setString( parameterId, value );
        }
    }

    @Override
    public void setInt( int parameterId, int value )
        throws OdaException
    {
        if ( defersParameterValueBinding() )
        {
            // The int is boxed to Integer, so binding later goes through setInt; doubles and
            // booleans keep their setters the same way.
            cacheParameterValue( parameterId, value );
        }
        else
        {
            super.setInt( parameterId, value );
        }
    }

    @Override
    public void  setBigDecimal( int parameterId, BigDecimal value )
            throws OdaException
    {
        if ( defersParameterValueBinding() )
        {
            cacheParameterValue( parameterId, value );
        }
        else
        {
            super.setBigDecimal( parameterId, value );
        }
    }

    @Override
    public void  setBoolean( int parameterId, boolean value )
            throws OdaException
    {
        if ( defersParameterValueBinding() )
        {
            cacheParameterValue( parameterId, value );
        }
        else
        {
            super.setBoolean( parameterId, value );
        }
    }

    @Override
    public void  setDate( int parameterId, Date value )
        throws OdaException
    {
        if ( defersParameterValueBinding() )
        {
            cacheParameterValue( parameterId, value );
        }
        else
        {
            super.setDate( parameterId, value );
        }
    }

    @Override
    public void setDouble( int parameterId, double value )
            throws OdaException
    {
        if ( defersParameterValueBinding() )
        {
            cacheParameterValue( parameterId, value );
        }
        else
        {
            super.setDouble( parameterId, value );
        }
    }
    
    @Override
    public void setNull( int parameterId ) throws OdaException
    {
        if ( defersParameterValueBinding() )
        {
            // A null is cached as a real value; getDeferredParameterValue uses containsKey, so it
            // is not treated as missing.
            cacheParameterValue( parameterId, null );
        }
        else
        {
            super.setNull( parameterId );
        }
    }

    @Override
    public void setObject( int parameterId, Object value )
            throws OdaException
    {
        if ( defersParameterValueBinding() )
        {
            cacheParameterValue( parameterId, value );
        }
        else
        {
            super.setObject( parameterId, value );
        }
    }
    
    @Override
    public void  setTime( int parameterId, Time value )
            throws OdaException
    {
        if ( defersParameterValueBinding() )
        {
            cacheParameterValue( parameterId, value );
        }
        else
        {
            super.setTime( parameterId, value );
        }
    }

    @Override
    public void setTimestamp( int parameterId, Timestamp value )
            throws OdaException
    {
        if ( defersParameterValueBinding() )
        {
            cacheParameterValue( parameterId, value );
        }
        else
        {
            super.setTimestamp( parameterId, value );
        }
    }
    
    private boolean defersParameterValueBinding()
    {
        if( m_queryModel != null ) {
            // Decided by the current model, so setters called before prepare, or with no spec
            // processing, bind immediately.
            return m_queryModel.hasParameterValues() ||
                   m_queryModel.isFilterInJoinCondition();
        }
        return false;
    }
    
    private void cacheParameterValue( int parameterId, Object value )
    {
        if( m_parameterValues == null )
            m_parameterValues = new LinkedHashMap<Integer,Object>();
        // add or replace
        m_parameterValues.put( parameterId, value );
    }

    private Object getDeferredParameterValue( int parameterId )
    throws OdaException
    {
        Integer key = parameterId;
        // A null value is valid; only an id that was never set throws.
        if( ! m_parameterValues.containsKey( key ) )
            throw new OdaException( new IllegalArgumentException(
             Messages.bind( Messages.sqmQuery_MISSING_INPUT_PARAM_VALUE, key ) ) );
        
        return m_parameterValues.get( key );
    }
    
    private int getDeferredParameterCount()
    {
        // The number of distinct ids set; binding treats it as the highest id, so ids must run
        // 1..N without gaps.
        return ( m_parameterValues == null ) ? 0 : m_parameterValues.size();
    }
    
}
