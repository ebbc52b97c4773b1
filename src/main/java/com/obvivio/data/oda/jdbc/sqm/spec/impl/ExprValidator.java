package com.obvivio.data.oda.jdbc.sqm.spec.impl;

import com.obvivio.data.oda.jdbc.sqm.driver.impl.SqmProfileConnection;
import com.obvivio.data.oda.jdbc.sqm.driver.impl.SqmQuery;
import com.obvivio.data.oda.jdbc.sqm.internal.spec.impl.DbSupportabilityValidator;
import com.obvivio.data.oda.jdbc.sqm.internal.spec.impl.QueryExprHelper;
import com.obvivio.data.oda.jdbc.sqm.internal.spec.impl.QueryModel;
import com.obvivio.data.oda.jdbc.sqm.nls.Messages;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.datatools.connectivity.IConnectionProfile;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.spec.BaseQuery;
import org.eclipse.datatools.connectivity.oda.spec.ExpressionVariable;
import org.eclipse.datatools.connectivity.oda.spec.IValidator;
import org.eclipse.datatools.connectivity.oda.spec.QuerySpecification;
import org.eclipse.datatools.connectivity.oda.spec.ValidationContext;
import org.eclipse.datatools.connectivity.oda.spec.ValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.basequery.CombinedQuery;
import org.eclipse.datatools.connectivity.oda.spec.impl.ValidatorBaseImpl;
import org.eclipse.datatools.connectivity.oda.spec.result.AggregateExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.ColumnIdentifier;
import org.eclipse.datatools.connectivity.oda.spec.result.CustomAggregate;
import org.eclipse.datatools.connectivity.oda.spec.result.FilterExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.ResultProjection;
import org.eclipse.datatools.connectivity.oda.spec.result.ResultSetSpecification;
import org.eclipse.datatools.connectivity.oda.spec.result.SortSpecification;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.AndExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.CompositeExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.CustomExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.OrExpression;
import org.eclipse.datatools.connectivity.oda.spec.util.ValidatorUtil;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.AtomicValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.ColumnValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.CombinedValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.CustomFunction;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.FunctionValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.NestedValueExpression;

public class ExprValidator extends ValidatorBaseImpl implements IValidator
{
	private static final String NAMESPACE = ExprValidator.class.getName( );
	
	/**
	 * The {@link ValidationContext} property for holding the {@link QueryModel} object used in validation. 
	 */
	public static final String CONTEXT_PROPERTY_QUERY_MODEL = NAMESPACE + ".QueryModel";
	
	/**
	 * The {@link ValidationContext} property for holding all the combining {@link QueryModel} objects in current
	 * combined query. The map key is the leaf-level {@link QuerySpecification} object, and the value is its equivalent
	 * {@link QueryModel} object.
	 */
	private static final String CONTEXT_PROPERTY_QUERY_SPEC_MODELS = NAMESPACE + ".CombiningQueryModels";
	
	/**
	 * The {@link ValidationContext} property for holding the list of combining {@link QueryModel} objects
	 * that have successfully validated against the associated join condition.
	 */
	private static final String CONTEXT_PROPERTY_COMPATIBLE_QUERY_MODELS = NAMESPACE + ".CompatibleQueryModels";
	
	/**
	 * ID of the SQM dynamic result set extension.
	 */
	static final String SQM_DYNAMIC_RESULT_SET_EXTENSION_ID =
		"com.obvivio.data.oda.jdbc.sqm.sqmResultSetExtension";
	
	private static final ExpressionVariable.VariableType[] sm_supportedVariableTypes = new ExpressionVariable.VariableType[]
			{
		ExpressionVariable.VariableType.RESULT_SET_COLUMN,
		ExpressionVariable.VariableType.QUERY_EXPRESSION
			};

    /*
     * @see org.eclipse.datatools.connectivity.oda.spec.IValidator#validate(org.eclipse.datatools.connectivity.oda.spec.QuerySpecification, org.eclipse.datatools.connectivity.oda.spec.ValidationContext)
     */
    @Override
    public void validate( QuerySpecification querySpec, ValidationContext context )
            throws OdaException
    {
    	// The query text is copied from the spec only when the context lacks it, so it is cleared
    	// at the end only in that case; a caller-supplied query text is left in place.
    	boolean hasSetQueryText = setContextQueryTextFromSpec( context, querySpec );
    	
    	validateSpecSyntax( querySpec, context );

        // The base class dispatches to the type-specific validate overloads below, which all
        // share the query model cached in the context by the first parse.
        super.validate( querySpec, context );   // make top-level validate() calls on recursive methods

        // validates all query parameters
        validateQueryParameterValues( querySpec, context );
		
		if( hasSetQueryText )
			context.setQueryText( null );   // clear query text no longer needed for session
		// The cached model is always cleared, so a later validate call on the same context parses
		// its query text afresh instead of reusing a model built for this spec.
		setQueryModel( context, null );     // clear query model no longer needed for session
    }
    
    /**
     * Checks the syntax of the specification's filter, aggregates, added columns and base query,
     * through the validateSyntax overloads below, which the base class does not dispatch to;
     * the errors of all parts are chained.
     */
    private void validateSpecSyntax( QuerySpecification querySpec, ValidationContext context )
            throws OdaException
    {
        OdaException rootEx = null;
        ResultSetSpecification resultSetSpec = querySpec.getResultSetSpecification();
        if( resultSetSpec != null && resultSetSpec.getFilterSpecification() != null )
        {
            try
            {
                resultSetSpec.getFilterSpecification().validateSyntax( context );
            }
            catch( OdaException ex )
            {
                rootEx = ValidatorUtil.addException( rootEx, ex );
            }
        }
        ResultProjection resultProj = ( resultSetSpec != null ) ? resultSetSpec.getResultProjection() : null;
        if( resultProj != null )
        {
            for( AggregateExpression aggrExpr : resultProj.getAggregatedColumns().values() )
            {
                try
                {
                    aggrExpr.validateSyntax( context );
                }
                catch( OdaException ex )
                {
                    rootEx = ValidatorUtil.addException( rootEx, ex );
                }
            }
            for( ExpressionVariable addedColumn : resultProj.getAddedResultColumns().values() )
            {
                try
                {
                    if( addedColumn.getValueExpression() != null )
                        addedColumn.getValueExpression().validateSyntax( context );
                }
                catch( OdaException ex )
                {
                    rootEx = ValidatorUtil.addException( rootEx, ex );
                }
            }
        }
        try
        {
            validateSyntax( querySpec.getBaseQuery(), context );
        }
        catch( OdaException ex )
        {
            rootEx = ValidatorUtil.addException( rootEx, ex );
        }
        if( rootEx != null )
            throw rootEx;
    }

    public void validate( ResultSetSpecification resultSetSpec, ValidationContext context )
    		throws OdaException
	{
    	if ( resultSetSpec == null || resultSetSpec.isEmpty() )
    		return;    // nothing to validate
    	
   		// Errors from the filter/projection check and from the sort check are chained into one
   		// exception so both are reported, rather than stopping at the first failure.
   		OdaException rootEx = null;
   		
    	try
    	{
    		validateQueryContext( resultSetSpec.getFilterSpecification(), 
    				resultSetSpec.getResultProjection(), context );
    	}
    	catch( OdaException ex )
    	{
    		rootEx = ValidatorUtil.addException( rootEx, ex );
    	} 
    	
    	try
    	{
    		validate( resultSetSpec.getSortSpecification(), context );
    	}
    	catch( OdaException ex )
    	{
    		rootEx = ValidatorUtil.addException( rootEx, ex );
    	}  
    	
    	if( rootEx != null )
			throw rootEx;
	}
    
    public void validate( FilterExpression expr, ValidationContext context ) 
    		throws OdaException
	{
    	if( expr == null )
    		return;    // nothing to validate
    	
    	try
    	{
    		// Filter and projection are validated together against one parsed model; passing null
    		// for the projection limits this call to the filter.
    		validateQueryContext( expr, null, context );
    	}
    	catch( OdaException ex )
    	{
    		// validation errors of an AndExpression are not reported here
    		if( ! ( expr instanceof AndExpression ) )
    			throw ValidatorUtil.newFilterExprException( expr, ex );
    	}  
	}
    
    public void validateSyntax( FilterExpression expr, ValidationContext context ) 
    		throws OdaException
	{
    	if( ! ( expr instanceof CustomExpression ) )
    		return;    // nothing to validate
    	
    	final CustomExpression customExpr = (CustomExpression) expr;
		ValidatorUtil.validateCustomExprType( customExpr, SqmFilterExpression.class );
    	
    	ValidatorUtil.validateCustomExprExtension( customExpr, SQM_DYNAMIC_RESULT_SET_EXTENSION_ID );
   		ValidatorUtil.validateHasExprVariable( customExpr );
   		ValidatorUtil.validateSupportedVariableTypes( customExpr, sm_supportedVariableTypes );
	}
	
	private void validateQueryContext( FilterExpression filterExpr, ResultProjection resultProj,
			ValidationContext context ) throws OdaException
	{
		// Returns null when the context has no query text, in which case there is nothing to check
		// the filter or projection against.
		final QueryModel queryModel = parseQueryInContext( context );
		if( queryModel == null )
			return; // nothing to validate

		// Supportability is checked before the variable's value expression is validated, so
		// unsupported filter or projection types fail before any deeper recursion.
		queryModel.validateSupportability( filterExpr, resultProj );

		if( filterExpr instanceof CustomExpression )
		{
			final CustomExpression customFilterExpr = (CustomExpression) filterExpr;
			if( customFilterExpr.getVariable( ) != null )
			{
				// Validating the variable's value expression may parse and cache the same query
				// model again from the context; the cached model is returned unchanged.
				validate( customFilterExpr.getVariable( ).
						getValueExpression( ), context ); // recursive call
			}
		}
		
		OdaException rootEx = null;

		if( filterExpr != null )
		{
			try
			{
				queryModel.validateParsingFilterSpec( filterExpr );
			}
			catch( OdaException ex )
			{
				rootEx = ValidatorUtil.addException( rootEx, ex );
			}
		}

		if( resultProj != null )
		{
			try
			{
				// This changes the cached query model, so the SQL text produced below includes the
				// projection.
				queryModel.addResultProjection( resultProj );
			}
			catch( OdaException ex )
			{
				rootEx = ValidatorUtil.addException( rootEx, ex );
			}
		}

		if( rootEx != null )
			throw rootEx;

		// revalidate modified query text
    	final ValidationContext adjustedQueryContext = createSemanticContextWithQuery( 
    			queryModel.getSQLTextForExecution(), context );
		
		// Caching is turned off so the temporary context never holds a model that could be
		// mistaken for the original query's model.
		parseQueryInContext( adjustedQueryContext, false ); // modified query parsed but not cached in query context
	}

	public void validate( AggregateExpression aggrExpr, ValidationContext context ) 
    		throws OdaException
	{
    	if( ! ( aggrExpr instanceof CustomAggregate ) )
    		return;     // nothing to validate
    	
		final QueryModel queryModel = parseQueryInContext( context );
		if( queryModel == null )
			return;    // nothing to validate

		queryModel.parseAggregateExpression( aggrExpr );
	}
    
    public void validateSyntax( AggregateExpression aggrExpr, ValidationContext context ) 
    		throws OdaException
	{
    	if( ! ( aggrExpr instanceof CustomAggregate ) )
    		return;    // nothing to validate
    	
    	final CustomAggregate customAggrExpr = (CustomAggregate) aggrExpr;
    	ValidatorUtil.validateCustomExprExtension( customAggrExpr, SQM_DYNAMIC_RESULT_SET_EXTENSION_ID );

   		ValidatorUtil.validateSupportedVariableTypes( customAggrExpr, sm_supportedVariableTypes );
   		
   		// For a count, the only rejected combination is counting null values while ignoring
   		// duplicates; every other combination is accepted.
   		if( QueryModel.isCountAggregateExpression( customAggrExpr.getId() ) )
   		{
   			// 'count' expression cannot include null values while ignoring duplicate values
   			if( customAggrExpr.ignoresNullValues() ||
   					! customAggrExpr.ignoresDuplicateValues() )
   				return;   // nothing to validate
   			
   			throw new OdaException( Messages.querySpec_COUNT_CONFLICT_ATTRS );
   		}

   		// Every other aggregate must ignore nulls, so one that includes them is always rejected.
   		if( customAggrExpr.ignoresNullValues() )
   			return;    // nothing to validate

   		// the other aggregation functions cannot include null values 
   		throw new OdaException( 
	   			Messages.bind( Messages.querySpec_AGGR_FUNC_CANNOT_INCL_NULLS, 
	   					customAggrExpr.getName() ) );
	}
    
    public void validate( ValueExpression valueExpr, ValidationContext context ) 
    		throws OdaException
	{
		if( valueExpr instanceof AtomicValueExpression )
		{
			if( valueExpr instanceof FunctionValueExpression )
			{
				final FunctionValueExpression funcValueExpr = (FunctionValueExpression) valueExpr;
				if ( DbSupportabilityValidator.canValidate( funcValueExpr ) )
				{
					// The model may be null when the context has no query text;
					// DbSupportabilityValidator is given it as is.
					final QueryModel queryModel = parseQueryInContext( context );
					new DbSupportabilityValidator( queryModel ).validate( funcValueExpr );
				}
			}
			else if( valueExpr instanceof ColumnValueExpression )
			{
				final ColumnValueExpression colValueExpr = (ColumnValueExpression) valueExpr;
				if ( DbSupportabilityValidator.canValidate( colValueExpr ) )
				{
					final QueryModel queryModel = parseQueryInContext( context );
					new DbSupportabilityValidator( queryModel ).validate( colValueExpr );
				}
			}
		}
		else if( valueExpr instanceof CombinedValueExpression )
		{
			validateCombinedValueExpression( (CombinedValueExpression) valueExpr, context );	
		}
		else if( valueExpr instanceof NestedValueExpression )
		{	
			validateNestedValueExpression( (NestedValueExpression) valueExpr, context );
		}
		else
		{
			// unsupported value expression type
			throw new OdaException( Messages.bind( Messages.queryModel_UNSUPPORTED_QUERY_TYPE, valueExpr ) );
		}
	}
    
	private void validateCombinedValueExpression
    ( 
    		CombinedValueExpression odaCombinedExpr, 
    		ValidationContext context
    ) throws OdaException
    {
    	// validate operands
    	QueryExprHelper.validateCombinedValueExpressionOperator( 
    			odaCombinedExpr.getCombinedOperator() );
    	// Operands are validated before the combined expression, so errors in nested parts surface
    	// first.
    	validate( odaCombinedExpr.getLeftExpression(), context );
    	validate( odaCombinedExpr.getRightExpression(), context );

    	// The combined expression is checked as a whole only after both operands pass, since an
    	// operand failure throws before this point.
    	if ( DbSupportabilityValidator.canValidate( odaCombinedExpr ) )
		{
			final QueryModel queryModel = parseQueryInContext( context );
			new DbSupportabilityValidator( queryModel ).validate( odaCombinedExpr );
		}
    }

    private void validateNestedValueExpression
    ( 
    		NestedValueExpression odaNestedExpr, 
    		ValidationContext context 
    ) throws OdaException
    {
		validate( odaNestedExpr.getNestedExpression(), context );
    }
	
    public void validateSyntax( ValueExpression valueExpr, ValidationContext context ) 
    		throws OdaException
	{
    	if( ! ( valueExpr instanceof CustomFunction ) )
    		return;     // nothing to validate
    	
    	final CustomFunction customExpr = (CustomFunction) valueExpr;
    	ValidatorUtil.validateCustomExprExtension( customExpr, SQM_DYNAMIC_RESULT_SET_EXTENSION_ID );
	}

	public void validate( SortSpecification sortSpec, ValidationContext context ) 
    		throws OdaException
	{
    	// A missing or empty sort spec needs no validation, and no query model is parsed for it.
    	if( sortSpec == null || sortSpec.getSortKeyCount() == 0 )
    		return;     // nothing to validate
    	
		final QueryModel queryModel = parseQueryInContext( context );
		if ( queryModel == null )
			return; // nothing to validate against

		OdaException rootEx = null;
		try
		{
			validateSortColumnNumbers( sortSpec, queryModel );
		}
		catch( OdaException ex )
		{
			rootEx = ValidatorUtil.addException( rootEx, ex );
		}
		
		if( rootEx != null )
			throw rootEx;
    }
	
	/**
	 * Validates specified sort specification against the result column numbers in given query model.
	 */
	private void validateSortColumnNumbers( SortSpecification sortSpec,
			                                QueryModel queryModel )
			throws OdaException
	{
		OdaException rootEx = null;
		final ColumnIdentifier[] sortColumnIds = sortSpec.getSortColumns();
		// Every sort key is checked, and each invalid one is reported with its index so the caller
		// can locate it.
		for( int i=0; i < sortColumnIds.length; i++ )
		{
			final ColumnIdentifier aSortColumnId = sortColumnIds[i];
			if( queryModel.isValidResultColumnNumber(aSortColumnId) )
				continue;    // valid column
			
			rootEx = ValidatorUtil.addException( rootEx,
										ValidatorUtil.newSortKeyException( Messages.bind( Messages.querySpec_INVALID_COLUMN_SORT_SPEC,
																		  aSortColumnId ),
																		  i ) );
		}
		if( rootEx != null )
			throw rootEx;
	}
    
    public void validate( BaseQuery baseQuery, ValidationContext context ) 
    		throws OdaException
	{
    	// A combined query can only be validated when a context supplies the connection used to
    	// parse both sides.
    	if( ! ( baseQuery instanceof CombinedQuery ) || 
    			context == null )
    		return;    // nothing to validate

    	QueryModel leftValidatingModel = null;
    	QueryModel rightValidatingModel = null;

    	final CombinedQuery combinedQuery = (CombinedQuery) baseQuery;

    	// Both sides are parsed before any error is thrown, and the join is checked only when both
    	// yield a model.
    	leftValidatingModel = validateCombiningQuery( combinedQuery.getLeftQuery(), context );
    	rightValidatingModel = validateCombiningQuery( combinedQuery.getRightQuery(), context );

    	if( leftValidatingModel != null &&
    			rightValidatingModel != null )
    	{
    		final IConnectionProfile dbProfile = addContextConnectionProfile( context );
    		leftValidatingModel.validateJoinSupportability( rightValidatingModel, combinedQuery, 
    				dbProfile, true );
    	}
	}
    
    private QueryModel validateCombiningQuery( QuerySpecification combiningQuerySpec,
    		ValidationContext context ) throws OdaException
    {
    	final IConnectionProfile dbProfile = addContextConnectionProfile( context );
		// Each combining spec is parsed on its own and never cached in the context, since the
		// context's single cached model belongs to the outer query.
		final QueryModel queryModel = SqmQuery.parse( null, combiningQuerySpec, 
				dbProfile, true );
		if( queryModel != null )
			queryModel.validateJoinSupportability( combiningQuerySpec.getBaseQuery( ) );
		return queryModel;
    }
    
    public void validateSyntax( BaseQuery query, ValidationContext context ) 
			throws OdaException
	{
    	validateBaseQuerySyntax( query );
	}
    
    public static void validateBaseQuerySyntax( BaseQuery baseQuery )
    		throws OdaException
    {
    	if( ! ( baseQuery instanceof CombinedQuery ) )
    		return;    // nothing to validate
		
    	final FilterExpression joinCondition = ((CombinedQuery) baseQuery).getCombinedCondition( )
				.getCombiningExpression( );
    	try
    	{
    		validateAndCompositeCondition( joinCondition );
    	}
    	catch( OdaException ex )
    	{
    		throw ValidatorUtil.newBaseQueryException( baseQuery, ex );
    	}
	}
    
	/**
	 * Only AND composites are accepted, at any depth; an OR anywhere in the join condition fails,
	 * and a non-composite leaf passes here.
	 */
	private static void validateAndCompositeCondition( FilterExpression expr )
			throws OdaException
	{
		if( ! ( expr instanceof CompositeExpression ) )
			return;    // no expression to validate
		
		if( expr instanceof OrExpression )
		{
			// an OR-composite join condition is not supported
			throw ValidatorUtil.newFilterExprException( Messages.querySpec_COMPOSITE_OR_COND_NOT_SUPPORTED,
												   		expr );
		}

		final FilterExpression[] childExprs = ((CompositeExpression) expr).getChildren();
		// A composite with no children would pass this loop without any error unless assertions
		// are enabled.
		assert( childExprs.length > 0 );
		
		OdaException rootEx = null;
		for( int i=0; i < childExprs.length; i++ )
		{
			try
			{
				validateAndCompositeCondition( childExprs[i] ); 
			} 
			catch( OdaException ex )
			{
				rootEx = ValidatorUtil.addException( rootEx, ex );
			}
		}

		if( rootEx != null )
			throw rootEx;
	}
	
	/**
	 * Validates the join compare operator between two query tables
	 * in a CombinedQuery object.
	 * Only the operator id 0 is supported.
	 * No validation of column data type matches between the two tables is done here.
	 * @param joinExpr an expression object representing a key binding
	 * between two data sources being joined, in a CombinedQuery object
	 */
	private static void validateJoinOperator( FilterExpression joinExpr )
		throws OdaException
	{
		if( joinExpr instanceof CustomExpression )
		{
			final String joinOperatorId = ((CustomExpression) joinExpr).getId();
			// A non-numeric operator id makes Integer.valueOf throw NumberFormatException, which
			// is not wrapped as an OdaException.
			final int joinOperator = Integer.valueOf(joinOperatorId);
			if( joinOperator != 0 )
				throw new OdaException( Messages.bind( Messages.querySpec_UNSUPPORTED_JOIN_COMPARE_OPERATOR,
											       joinOperatorId, joinExpr ) );
		}
		else if( joinExpr instanceof CompositeExpression )
		{
			final FilterExpression[] childExprs = ((CompositeExpression) joinExpr).getChildren();
			assert( childExprs.length > 0 );
			
			OdaException rootEx = null;
			for( int i=0; i < childExprs.length; i++ )
			{
				try
				{
					validateJoinOperator( childExprs[i] ); 
				}
				catch( OdaException ex )
				{
					rootEx = ValidatorUtil.addException( rootEx, ex );
				}
			}

			if( rootEx != null )
				throw rootEx;
		}
	}

	private void validateQueryParameterValues( QuerySpecification querySpec, 
										       ValidationContext context )
			throws OdaException
	{
		// The parameter values are only checked when there are some, and only against a query
		// parsed from the context.
		if ( querySpec.getParameterValues().isEmpty() )
			return;    // nothing to validate
   		
		final QueryModel queryModel = parseQueryInContext( context );
		if ( queryModel == null )
			return;    // nothing to validate against

		queryModel.prepareParameterValues( querySpec );
	}
	
	/*
	 * Explicitly closes and removes the shared database connection,
	 * if one is previously shared and not closed yet.
	 * @see org.eclipse.datatools.connectivity.oda.spec.impl.ValidatorBaseImpl#closeConnection(org.eclipse.datatools.connectivity.oda.spec.ValidationContext.Connection)
	 */
    public void closeConnection( ValidationContext.Connection validationConnection )
    {
        // The profile is looked up without loading or caching it, so closing never loads a profile
        // that was not already loaded.
        final IConnectionProfile dbProfile = getConnectionProfile( validationConnection, false, false );
        if( dbProfile != null )
        {
        	SqmProfileConnection.closeAndRemoveProfile( dbProfile, validationConnection.getProperties() );
        }
    }
    
	private static QueryModel getQueryModel( ValidationContext context )
    {
    	if( context == null )
    		return null;
    	
		final Object modelObj = context.getData( CONTEXT_PROPERTY_QUERY_MODEL );
		if( modelObj instanceof QueryModel )
			return (QueryModel) modelObj;

		return null;
    }
    
	/**
	 * Passing null removes the cached model, so the next parse reads the query text again.
	 */
	private static void setQueryModel( ValidationContext context, 
			                           QueryModel parsedModel )
    {
    	if( context != null )
    		context.setData( CONTEXT_PROPERTY_QUERY_MODEL, parsedModel );
    }

	/**
	 * Returns a map of the combining query models in given validation context, if any.
	 * Returns an empty map if no combining query model is applicable.
	 * @param context a query validation context
	 * @return the map of combining query models
	 */
	@SuppressWarnings( "unchecked" )
    public static Map<QuerySpecification, QueryModel> getCombiningQuerySpecModels( ValidationContext context )
    {
    	if( context == null )
    		return Collections.emptyMap();
    	
		final Object mapObj = context.getData( CONTEXT_PROPERTY_QUERY_SPEC_MODELS );
		// Any map stored under this key is returned by an unchecked cast; the setter below is the
		// only place in this class that stores one.
		if( mapObj instanceof Map<?,?> )
			return (Map<QuerySpecification, QueryModel>) mapObj;

		return Collections.emptyMap();
    }
    
	/**
	 * Sets the specified mapping of combining query specs and their query models in the given query context.
	 * @param context the query validation context where the mapping is saved
	 * @param querySpecModels the combining query specs and their query models
	 */
	public static void setCombiningQuerySpecModels( ValidationContext context, 
			                                 Map<QuerySpecification, QueryModel> querySpecModels )
    {
    	if( context == null )
    		return;
    	
    	context.setData( CONTEXT_PROPERTY_QUERY_SPEC_MODELS, querySpecModels );
    }
	
	/**
	 * Returns a list of combining query models that have successfully validated against the associated join
	 * condition, maintained in the given query context.
	 * @param context a query context 
	 * @return the compatible query models 
	 */
	@SuppressWarnings( "unchecked" )
	public static List<QueryModel> getCompatibleQueryModels( ValidationContext context )
	{
    	if( context == null )
    		return Collections.emptyList();
    	
		final Object mapObj = context.getData( CONTEXT_PROPERTY_COMPATIBLE_QUERY_MODELS );
		if( mapObj instanceof List<?> )
			return (List<QueryModel>) mapObj;

		return Collections.emptyList();
	}
	
	/**
	 * Sets the specified list of compatible query models that have successfully validated against the associated join
	 * condition, in the given query context.
	 * @param context the query context
	 * @param compatibleModels the list of compatible query models 
	 */
	public static void setCompatibleQueryModels( ValidationContext context, List<QueryModel> compatibleModels )
	{
    	if( context == null )
    		return;
    	
    	context.setData( CONTEXT_PROPERTY_COMPATIBLE_QUERY_MODELS, compatibleModels );
	}
    
    private ValidationContext createSemanticContextWithQuery( String queryText, ValidationContext fromContext )
    {
		// The new context reuses the source context's connection profile and combining models, but
		// not its cached query model.
		final IConnectionProfile dbProfile = addContextConnectionProfile( fromContext );
		if( dbProfile == null )
			return null;    // no database context to associate with specified query text
		
		final ValidationContext newQueryContext = new ValidationContext( this );
    	newQueryContext.setQueryText( queryText );
    	setContextConnectionProfile( newQueryContext, dbProfile );
    	setCombiningQuerySpecModels( newQueryContext, getCombiningQuerySpecModels( fromContext ) );
    	return newQueryContext;
    }
    
	private static QueryModel parseQueryInContext( ValidationContext context )
			throws OdaException
	{
		return parseQueryInContext( context, true );
	}
    
    private static QueryModel parseQueryInContext( ValidationContext context,
    		boolean cacheParsedModelInContext ) throws OdaException
    {
    	if( context == null )
    		return null;
		
		// A cached model is returned even if the context's query text has changed since it was
		// cached.
		QueryModel parsedModel = getQueryModel( context );
		if( parsedModel != null )
			return parsedModel;

		final String queryText = context.getQueryText();
		if( queryText != null )
		{
			final IConnectionProfile dbProfile = addContextConnectionProfile( context );
			// Without a connection profile the query is parsed with no database context, so
			// database-specific checks cannot apply.
			parsedModel = ( dbProfile == null ) ? QueryModel.parse( queryText ) :
				QueryModel.parse( queryText, dbProfile );
			// The combining models stored in the context are attached to the model before it is
			// returned or cached.
			parsedModel.setCombiningModelFromContext( context );
			
			if( cacheParsedModelInContext )
				setQueryModel( context, parsedModel );	// caches successfully parsed model
			return parsedModel;
		}
    	
    	return null;
    }
    
    private static IConnectionProfile addContextConnectionProfile( ValidationContext context )
    {
    	if( context != null &&
    			context.getConnection() != null )
    		return getConnectionProfile( context.getConnection(), true, true );

    	return null;
    }
    
	private static IConnectionProfile getConnectionProfile( ValidationContext.Connection validationConnection,
			boolean loadProfile, boolean cacheLoadedProfile )
	{
        if( validationConnection == null )
        	return null;
        
        final Properties connProps = validationConnection.getProperties();
		if( connProps == null || connProps.isEmpty() )
			return null;
		
		try
		{
			// A failure to resolve the profile is turned into null, so callers treat it the same
			// as having no connection.
			return SqmProfileConnection.getProfileFromProperties( connProps, 
					loadProfile, cacheLoadedProfile, null );
		}
		catch( OdaException ex )
		{
			return null;
		}
	}
	
	public static void setContextConnectionProfile( ValidationContext context, IConnectionProfile dbProfile )
	{
    	if( context == null )
    		return;

    	final ValidationContext.Connection validationConn = context.getConnection();
        Properties connProps = ( validationConn != null ) ? validationConn.getProperties( ) : null;
		// A null profile is still written when properties already exist, which lets the helper
		// update or clear the stored profile; with no profile and no properties nothing changes.
		if( dbProfile == null &&
				( connProps == null || connProps.isEmpty() ) )
    		return;

		// Properties are created and attached to the connection, adding a new connection if
		// needed, so the profile can be stored on the context.
		if( connProps == null )
		{
			connProps = new Properties();
			if( validationConn != null )
				validationConn.setProperties( connProps );
			else
				context.setConnection( context.new Connection( connProps ) );
		}
		SqmProfileConnection.setProfileInProperties( connProps, dbProfile );
	}

}
