package com.obvivio.data.oda.jdbc.sqm.internal.spec.impl;

import com.obvivio.data.oda.jdbc.sqm.Activator;
import com.obvivio.data.oda.jdbc.sqm.dialect.DatabaseVendorType;
import com.obvivio.data.oda.jdbc.sqm.driver.impl.SqmProfileConnection;
import com.obvivio.data.oda.jdbc.sqm.nls.Messages;
import com.obvivio.data.oda.jdbc.sqm.spec.impl.ExprValidator;
import com.ibm.icu.text.NumberFormat;
import com.ibm.icu.util.ULocale;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.datatools.connectivity.IConnectionProfile;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.spec.BaseQuery;
import org.eclipse.datatools.connectivity.oda.spec.ExpressionArguments;
import org.eclipse.datatools.connectivity.oda.spec.ExpressionVariable;
import org.eclipse.datatools.connectivity.oda.spec.QuerySpecification;
import org.eclipse.datatools.connectivity.oda.spec.ValidationContext;
import org.eclipse.datatools.connectivity.oda.spec.ValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.basequery.CombinedQuery;
import org.eclipse.datatools.connectivity.oda.spec.manifest.VariableRestrictions;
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
import org.eclipse.datatools.connectivity.oda.spec.result.filter.NotExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.OrExpression;
import org.eclipse.datatools.connectivity.oda.spec.util.ValidatorUtil;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.AtomicValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.ColumnValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.CombinedValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.CustomFunction;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.FunctionValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.NestedValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.SimpleValueExpression;
import org.eclipse.datatools.modelbase.sql.query.OrderBySpecification;
import org.eclipse.datatools.modelbase.sql.query.QueryExpressionBody;
import org.eclipse.datatools.modelbase.sql.query.QuerySearchCondition;
import org.eclipse.datatools.modelbase.sql.query.QuerySelect;
import org.eclipse.datatools.modelbase.sql.query.QuerySelectStatement;
import org.eclipse.datatools.modelbase.sql.query.QueryStatement;
import org.eclipse.datatools.modelbase.sql.query.QueryValueExpression;
import org.eclipse.datatools.modelbase.sql.query.ResultColumn;
import org.eclipse.datatools.modelbase.sql.query.TableExpression;
import org.eclipse.datatools.modelbase.sql.query.TableJoined;
import org.eclipse.datatools.modelbase.sql.query.ValueExpressionFunction;
import org.eclipse.datatools.modelbase.sql.query.ValueExpressionVariable;
import org.eclipse.datatools.modelbase.sql.query.helper.StatementHelper;
import org.eclipse.datatools.modelbase.sql.query.util.SQLQuerySourceFormat;

/**
 * This class specifies the model that provides SQM query semantics to an ODA
 * {@link QuerySpecification} instance that is a subtype of {@link org.eclipse.datatools.connectivity.oda.spec.SQLQuery}
 * or {@link CombinedQuery}.
 */
public class QueryModel
{
    /**
     * An integer constant representing the {@link ConditionExpression} <code>EQUAL</code>  operator
     */
    public static final int CONDITION_OPERATOR_EQUAL = 0;
    /**
     * An integer constant representing the {@link ConditionExpression} <code>NOT_EQUAL</code> operator
     */
    public static final int CONDITION_OPERATOR_NOT_EQUAL = 1;
    /**
     * An integer constant representing the {@link ConditionExpression} <code>GREATER_THAN</code> operator
     */
    public static final int CONDITION_OPERATOR_GREATER_THAN = 3;
    /**
     * An integer constant representing the {@link ConditionExpression} <code>GREATER_THAN_OR_EQUAL</code> operator
     */
    public static final int CONDITION_OPERATOR_GREATER_THAN_OR_EQUAL = 5;
    /**
     * An integer constant representing the {@link ConditionExpression} <code>LESS_THAN</code> operator
     */
    public static final int CONDITION_OPERATOR_LESS_THAN = 2;
    /**
     * An integer constant representing the {@link ConditionExpression} <code>LESS_THAN_OR_EQUAL</code> operator
     */
    public static final int CONDITION_OPERATOR_LESS_THAN_OR_EQUAL = 4;
    /**
     * An integer constant representing the {@link ConditionExpression} <code>BETWEEN</code> operator
     */
    public static final int CONDITION_OPERATOR_BETWEEN = 1001;
    /**
     * An integer constant representing the {@link ConditionExpression} <code>IN</code> operator
     */
    public static final int CONDITION_OPERATOR_IN = 1003;
    /**
     * An integer constant representing the {@link ConditionExpression} <code>IS_NULL</code> operator
     */
    public static final int CONDITION_OPERATOR_IS_NULL = 1005;
    /**
     * An integer constant representing the {@link ConditionExpression} <code>LIKE</code> operator
     */
    public static final int CONDITION_OPERATOR_LIKE = 1007;
    /**
     * An integer constant representing the {@link ConditionExpression} <code>LIKE_ESCAPE</code> operator
     */
    public static final int CONDITION_OPERATOR_LIKE_ESC = 1008;
    /**
     * An integer constant representing the {@link ConditionExpression} <code>NOT_LIKE_ESCAPE</code> operator
     */
    public static final int CONDITION_OPERATOR_NOT_LIKE_ESC = 1009;
    
    // Name of attribute for saving state of a negated operator 
    // of a CustomExpression instance. 
    private static final String PROPERTY_IS_NEGATED_EXPRESSION = "isNegatedExpression"; //$NON-NLS-1$
        
    private static final String AGGREGATE_EXPR_TYPE_COUNT = "COUNT"; //$NON-NLS-1$

    // static members initialized at class loading
    private static final String sm_className = QueryModel.class.getName();
    private static final String sm_packageName = QueryModel.class.getPackage().getName();
    private static String NULL_LITERAL = "null"; //$NON-NLS-1$

    // every statement is parsed through this class: the plug-in must be started first
    static
    {
        Activator.ensureStarted();
    }

    private String m_parsedQueryText;
    private QueryStatement m_sqmQueryStmt;
    private IConnectionProfile m_dbProfile;
    private SQLQuerySourceFormat m_sourceFormat;
    private List<ResultColumn> m_originalResultColumns;

    // list of ResultColumns to cache columns to be combined to this model;
    // is null if this model has not been set as the target of a CombinedQuery.
    private boolean m_isCombiningQuery = false;
    private List<ResultColumn> m_combinedResultColumns;

    // QuerySpecification context of this, or a copy of this, to a supported QueryModel instance
    // used to validate a specified combined condition
    private Map<QuerySpecification, QueryModel> m_querySpecModels;
    
    // maintain a cache of copies of this model that are compatible with this model instance
    private List<QueryModel> m_compatibleModels;

    private Set<ResultColumn> m_targetHiddenColumns;

    // the TableReferenceExpression and the additional index to a specific table reference expression 
    // that has a seacrh condition containing the variable reference defined by a filter spec;
    // null if not applicable
    private QueryExprHelper.JoinTableReferenceInfo m_filterSpecInJoinRef;
    private FilterSpecVariables m_filterVariables; 
    
    private ParameterValues m_paramValues;

    private NumberFormat m_localeNumberFormat;
    
    private DatabaseVendorType m_queryDbVendor;
    
	/**
	 * Parses a query text to construct an instance of this query model
     * without a connection profile.
	 * @throws OdaException		if fails to parse the specified query text
     * @see #parse(String, IConnectionProfile)
	 */
	public static QueryModel parse( String queryText )
	    throws OdaException
	{
        return doParse( queryText, null );
	}
    
    /**
     * Parses a query text to construction an instance of this query model 
     * with the specified connection profile for use in the model.
     * @throws OdaException     if fails to parse the specified query text
     */
    public static QueryModel parse( String queryText, IConnectionProfile dbProfile )
        throws OdaException
    {
        // Only this overload requires a profile. parse(String) passes null on purpose.
        if( dbProfile == null )
            throw new OdaException( new NullPointerException( "IConnectionProfile" )); //$NON-NLS-1$
        else
            return doParse( queryText, dbProfile );
    }
	
    /**
     * 
     * @throws OdaException     if fails to parse the specified query text
     */
    private static QueryModel doParse( String queryText, IConnectionProfile dbProfile )
        throws OdaException
    {
        QueryModelProcessor modelProcessor = QueryModelProcessor.getInstance();
        QueryModelProcessor.ParsedResult result = modelProcessor.parse( queryText, dbProfile );
        // A null parser result becomes an OdaException naming the query text.
        if( result == null )
            throw new OdaException( Messages.bind( Messages.queryModel_UNABLE_PARSE_QUERY, queryText ));
        
        return new QueryModel( queryText, 
                               result.getParsedStatementModel(), 
                               dbProfile, 
                               result.getParserSourceFormat() );
    }
    
    static final Logger getLogger()
    {
        return Logger.getLogger( sm_packageName );
    }

	/**
	 * Constructs a new query model for a query specification.
     * @param queryText      the specified query text
     * @param queryStmt      the parsed query statement model
     * @param dbProfile      optional connection profile to a datasource that uses this query model
     * @param sourceFormat   the {@link SQLQuerySourceFormat} of parsed query text
	 */
    private QueryModel( String queryText, 
                QueryStatement queryStmt, 
                IConnectionProfile dbProfile, 
                SQLQuerySourceFormat sourceFormat )
	{
        m_parsedQueryText = queryText; 
        m_sqmQueryStmt = queryStmt;
		m_dbProfile = dbProfile;
        m_sourceFormat = sourceFormat;
        // The original columns are taken at construction, before any spec changes the statement.
        // isValidResultColumnNumber bounds column numbers by this list.
        m_originalResultColumns = ResultSpecHelper.getEffectiveResultColumns( this );
	}
    
    /**
     * Closes this model and release all resources held by this model.
     */
    public void close()
    {
        resetSpecState();
        m_parsedQueryText = null;
        m_sqmQueryStmt = null;
        m_dbProfile = null;
        m_sourceFormat = null;
        // The original column list is emptied in place rather than set to null.
        m_originalResultColumns.clear();
        m_queryDbVendor = null;
        if( m_combinedResultColumns != null )
            m_combinedResultColumns.clear();
        m_querySpecModels = null;
        m_compatibleModels = null;
    }
    
    private void resetSpecState()
    {
        resetFilterSpecState();
        m_targetHiddenColumns = null;
        m_localeNumberFormat = null;

        resetParameterValues();
    }

    private void resetFilterSpecState()
    {
        if( m_filterVariables != null )
            m_filterVariables.reset();
        
        m_filterSpecInJoinRef = null;
    }
    
    private void resetParameterValues()
    {
        if( m_paramValues != null )
            m_paramValues.clear();
    }

    private String getParsedQueryText()
    {
        return m_parsedQueryText;
    }

    /**
     * Validates the specified filter expression.
     * @param filterExpr    the specified filter expression
     * @throws OdaException if expression validation fail
     */
	private void validateFilterSpec( FilterExpression filterExpr )
        throws OdaException
	{
        if( filterExpr == null )
            return;

        ValidationContext myContext = createMyValidationContext( getSQLTextForExecution() );
        filterExpr.validate( myContext );
	}
    
    /**
     * Validates the specified filter expression by parsing the expression.
     * @param filterExpr    the specified filter expression
     * @throws OdaException if expression validation fail
     */
    public void validateParsingFilterSpec( FilterExpression filterExpr )
        throws OdaException
    {
        // ignore returned statement model 
        parse( filterExpr, false );
    }
    
    private void validateValueExpression( ValueExpression odaValueExpr )
        throws OdaException
    {
        if( odaValueExpr == null )
            return;

        ValidationContext myContext = createMyValidationContext( getSQLTextForExecution() );
        odaValueExpr.validate( myContext );
    }
    
    /**
     * Creates and initializes this specific validation context that a driver can use 
     * for validation of individual spec components.
     * @param queryText     the SQL text string supplied with the validation context
     * @return      a {@link ValidationContext} instance for validating any ODA component 
     *              of this query
     */
    private ValidationContext createMyValidationContext( String queryText )
    {
        ValidationContext myContext = new ValidationContext( new ExprValidator() );
        myContext.setQueryText( queryText );          
        addContextConnectionProfile( myContext ); 
        copyCombiningModelToContext( myContext );
        return myContext;
    }
    
    /**
     * Copy the QuerySpecification context of this, or a copy of this, to a supported QueryModel instance.
     * @param context
     */
    private void copyCombiningModelToContext( ValidationContext context )
    {
        ExprValidator.setCombiningQuerySpecModels( context, getCombiningQuerySpecModels() );

        if( m_compatibleModels != null )
            ExprValidator.setCompatibleQueryModels( context, m_compatibleModels );
    }

    /**
     * Updates this query model with any external combiningModel info maintained in the specified
     * validation context.
     * @param context
     */
    public void setCombiningModelFromContext( ValidationContext context )
    {
        addCombiningQuerySpecModels( ExprValidator.getCombiningQuerySpecModels( context ));
        addCompatibleCopies( ExprValidator.getCompatibleQueryModels( context ));
    }
    
    /**
     * Adds the driver-specific connection profile on the validation context specified by
     * <code>context</code>.
     * The availability of a connection profile allows of a specific validation context to 
     * access helper utilities that depend on the database schema of a connection profile.
     */
    private void addContextConnectionProfile( ValidationContext context )
    {
        if( m_dbProfile != null )
            ExprValidator.setContextConnectionProfile( context, m_dbProfile );
    }
    
    /**
     * Validates supported data types of the specified expression variable. 
     * @param customExpr
     * @throws OdaException
     */
    private void validateExprVariableDataType( CustomExpression customExpr )
        throws OdaException
    {
        try
        {
            QueryExprHelper.validateSupportedVariableDataTypes( customExpr.getVariable().getValueExpression(), 
                                                                customExpr.getDefinition().getVariableRestrictions() );
        }
        catch( OdaException ex )
        {
            throw ValidatorUtil.newFilterExprException( customExpr, ex );
        }
    }
    
    /**
     * Validates supported data types of the specified aggregate expression variables. 
     * @param aggrExpr
     * @throws OdaException
     */
    private void validateExprVariableDataType( AggregateExpression aggrExpr )
        throws OdaException
    {
        if( ! ( aggrExpr instanceof CustomAggregate ))
            return;

        CustomAggregate customAggrExpr = (CustomAggregate) aggrExpr;
        // continue to validate the remaining vars even if the prior var has unsupported data type
        OdaException rootDriverEx = null;
        for( ExpressionVariable exprVar : customAggrExpr.getVariables() )
        {
            try
            {
                QueryExprHelper.validateSupportedVariableDataTypes( exprVar.getValueExpression(), 
                                                                customAggrExpr.getDefinition().getVariableRestrictions() );
            }
            catch( OdaException ex )
            {
                rootDriverEx = ValidatorUtil.addException( rootDriverEx, ex );
            }
        }

        if( rootDriverEx != null )
            throw ValidatorUtil.newAggregateException( customAggrExpr, rootDriverEx );
    }
    
    /**
     * Validates supported data types of the specified function expression arguments. 
     * @throws OdaException
     */
    private void validateExprArgumentsDataType( FunctionValueExpression valueExpr )
        throws OdaException
    {
        if( ! ( valueExpr instanceof CustomFunction ))
            return;

        CustomFunction customFuncExpr = (CustomFunction) valueExpr;
        ExpressionArguments funcArgs = customFuncExpr.getArguments();
        int numArgs = funcArgs.valueCount();

        VariableRestrictions customFuncVarRestrictions = customFuncExpr.getDefinition().getVariableRestrictions();
        // continue to validate remaining args even if prior had unsupported data type
        OdaException rootDriverEx = null;
        for( int i = 0; i < numArgs; i++ )
        {
            try
            {
                QueryExprHelper.validateSupportedVariableDataTypes( funcArgs.getValueExpression( i ),
                                                                customFuncVarRestrictions );
            }
            catch( OdaException ex )
            {
                rootDriverEx = ValidatorUtil.addException( rootDriverEx, ex );
            }
        }

        if( rootDriverEx != null )
            throw ValidatorUtil.newValueExprException( customFuncExpr, rootDriverEx );
    }
    
    /**
     * Adds each <code>ResultSetSpecification</code> into the underlying query statement model represented
     * by this <code>SqmQueryModel</code> instance.
     * The specified <code>resultSetSpec</code> may contain a <code>FilterExpression</code>,
     * a <code>ResultProjection</code>, and/or a <code>SortSpecification</code>.
     * @param resultSpec    a <code>ResultSetSpecification</code> to be included with
     *                      this <code>SqmQueryModel</code>; can be <code>null</code>
     * @return  this <code>SqmQueryModel</code>
     */
    public QueryModel addResultSetSpec( ResultSetSpecification resultSetSpec )
        throws OdaException
    {
        if( resultSetSpec == null || resultSetSpec.isEmpty() )
            return this;

        String methodName = "addResultSetSpec(ResultSetSpecification)"; //$NON-NLS-1$

        FilterExpression filterSpec = resultSetSpec.getFilterSpecification();
        ResultProjection resultProj = resultSetSpec.getResultProjection();
        SortSpecification sortSpec = resultSetSpec.getSortSpecification();

        logResultSetSpecContent( methodName, filterSpec, resultProj, sortSpec );

        // before adding ResultSetSpecification, ensure parsing and processing supports the query's DBMS
        validateSupportability( filterSpec, resultProj );

        getLogger().logp( Level.FINEST, sm_className, methodName,
                                        "Processing query result set spec..." ); //$NON-NLS-1$
        OdaException rootEx = null;

        // first validate and add specified ResultProjection and SortSpecification 
        // prior to adding FilterExpression
        try
        {
            validateResultProjection( resultProj );
            validateSortSpecification( sortSpec );

            // any validation exception precludes this query model from processing the spec
            addResultProjectionAndOrdering( resultProj, sortSpec );
        }
        catch( OdaException ex )
        {
            rootEx = ValidatorUtil.addException( rootEx, ex );
        }

        boolean isFilterValidated = false;
        try
        {
            validateFilterSpec( filterSpec );
            // The flag separates a failure in validation from one in adding. Only an add failure
            // is wrapped as a filter expression exception, since validation already reports its
            // own error.
            isFilterValidated = true;

            addFilterSpec( filterSpec );
        }
        catch( OdaException e )
        {
            OdaException ex = e;
            // distinguish filter related exception from any parsing or partial validation
            if( isFilterValidated )
                ex = ValidatorUtil.newFilterExprException( filterSpec, ex );
            rootEx = ValidatorUtil.addException( rootEx, ex );
        }

        // All collected failures are thrown together, after every part has been tried.
        if( rootEx != null )
            throw rootEx;

        return this;
    }
    
	/**
	 * Adds the specified filter expression into the query statement represented by this <code>SqmQueryModel</code> instance.
     * This method sets the <code>JoinTableReferenceInfo</code> if applicable.
     * It then adds the filter expression's <code>QueryCondition</code> property to the specified <code>TableJoined</code>
     * instance, otherwise to the search condition clause of the underlying <code>QuerySelect</code> instance.
     * 
	 * @param filterExpr	a <code>FilterExpression</code> to be included with
	 * 						this <code>SqmQueryModel</code>
	 * @see	JoinExprHelper#getUniqueJoinedTableReference
	 */
	public void addFilterSpec( FilterExpression filterExpr )
        throws OdaException
	{
        // Earlier filter variables and join placement are discarded, so only the most recent
        // filter spec is kept.
        resetFilterSpecState();

        if( filterExpr == null )
            return;
        
        QuerySearchCondition filterConditions = parse( filterExpr, false );
        if( filterConditions == null )
			return; // filterSpec has no expressions
        
        // The join reference is set only when a unique joined table holds the filter's referenced
        // columns. Otherwise the condition goes to WHERE.
        if( mayAddFilterToJoinCondition( filterConditions ))
            m_filterSpecInJoinRef = JoinExprHelper.getUniqueJoinedTableReference( filterConditions, m_sqmQueryStmt );

        if( m_filterSpecInJoinRef != null )
        {
            addJoinCondition( m_filterSpecInJoinRef.getJoinTable(), filterConditions );
            // The filter's variable values are added to the join group or the WHERE group to match
            // where the '?' markers were placed.
            getParameterValues().addJoinVariableValues( getFilterSpecVariables().getVariableValues() );
        }
        else
        {
            addWhereCondition( filterConditions );
            getParameterValues().addWhereVariableValues( getFilterSpecVariables().getVariableValues() );
        }
	}

    /**
     * Validates to determine if a specified conditional filter can be accurately parsed and added to the 
     * SearchConditionClause of a join table expression for execution, if applicable.  
     * @param newCondition
     * @return  true if the newCondition can be added to a join condition, otherwise false
     */
    private boolean mayAddFilterToJoinCondition( QuerySearchCondition newCondition )
    {
        // While taking part in a combined query, filter conditions always go to the WHERE clause.
        if( isCombiningQuery() )     // not ready for combining join and where conditions
            return false;
        // A filter without '?' markers may go into a join condition, because it does not change
        // the order of parameter values.
        if( QueryExprHelper.getVariableCountInCondition( newCondition ) == 0 )
            return true;
        else if( isCombinedQuery() &&
                    getParametersCountInWhereClause( false ) > 0 )
            return false;
        return true;
    }

    /**
     * Adds the specified condition as an 'AND'ed condition of the ON clause of the specified join table expression;
     * the condition is composed if the ON clause already exists.
     * @param newJoinCondition
     */
    private static void addJoinCondition( TableJoined joinedTable, QuerySearchCondition newJoinCondition )
    {
        if( joinedTable == null || newJoinCondition == null )
        {
            return;
        }

        QuerySearchCondition existingCondition = joinedTable.getJoinCondition();
        QuerySearchCondition combinedConditionClause = 
            FilterSpecHelper.createCombinedCondition( existingCondition, 
                                                      newJoinCondition, 
                                                      true );
        joinedTable.setJoinCondition( combinedConditionClause );
    }
    
    /**
     * Adds the specified condition as an 'AND'ed condition to the Where clause;
     * combines the specified with the existing conditions in the Where clause,
     * and sets the combined the resultant conditions.
     * @param newCondition
     * @see QuerySelect#getWhereClause()
     * @see QuerySelect#setWhereClause(QuerySearchCondition)
     */
    private void addWhereCondition( QuerySearchCondition newCondition )
    {
        if( newCondition == null )
        {
            return;
        }

        QuerySearchCondition existingWhereCondition = StatementHelper.getSearchCondition( m_sqmQueryStmt );
        QuerySearchCondition combinedConditionClause = 
            FilterSpecHelper.createCombinedCondition( existingWhereCondition, 
                                                      newCondition, 
                                                      true );
        StatementHelper.setWhereClauseForStatement( combinedConditionClause, m_sqmQueryStmt );
    }
    
	private QuerySearchCondition parse( FilterExpression expr )
        throws OdaException
	{
        return parse( expr, true );
	}
    
    private QuerySearchCondition parse( FilterExpression expr, 
                                        boolean groupCompositeConditionAsNested )
        throws OdaException
    {
        if( expr instanceof CompositeExpression )
            return parseCompositeExpression( (CompositeExpression) expr, 
                                             groupCompositeConditionAsNested );
        if(expr instanceof CustomExpression)
            return parseCustomFilterExpression((CustomExpression)expr);
        throw new OdaException( Messages.bind( Messages.queryModel_UNSUPPORTED_QUERY_TYPE, 
                                               expr.getName()) );
    }
    
    private QuerySearchCondition parseCompositeExpression( CompositeExpression parentExpr, 
                                                           boolean groupConditionsAsNested )
        throws OdaException	{
        
        if( parentExpr instanceof NotExpression )
            return parseNotExpression( (NotExpression) parentExpr );

        FilterExpression[] childExprs = parentExpr.getChildren();
        // An And/Or with no children contributes nothing. Null tells callers to drop it rather
        // than add an empty condition.
        if(childExprs.length == 0)
			return null;

		// convert child expressions to query conditions
        List<QuerySearchCondition> childConditions = new ArrayList<QuerySearchCondition>( childExprs.length );
        
        for(int i=0; i<childExprs.length; i++)
        {
            // Children are parsed with nesting enabled, so each nested composite becomes a
            // parenthesized group inside its parent.
            QuerySearchCondition childCond = parse(childExprs[i]);
            if( childCond != null )
                childConditions.add( childCond );
        }
        
        // All children may have been optional and empty, in which case the parent is dropped too.
        if( childConditions.isEmpty() )
            return null;
        
        boolean useAndOperator = ( parentExpr instanceof AndExpression );
        
        // Only And and Or are combined here; Not was handled above and any other composite type is
        // rejected.
        if( ! useAndOperator && ! ( parentExpr instanceof OrExpression ))
            throw new OdaException( Messages.bind( Messages.queryModel_UNSUPPORTED_COMPOSITE_EXPR,
                                                    parentExpr.getName() ) );

        // create condition (type) based on operator
        QuerySearchCondition whereConditions = childConditions.get( 0 );      
        if(childConditions.size() == 1)
            return whereConditions;
        
        // Conditions are folded left to right. For children A, B, C with Or, this gives (A OR B)
        // OR C.
        for( int i = 1; i < childConditions.size(); i++ )
        {
            whereConditions = FilterSpecHelper.createCombinedCondition( whereConditions, childConditions.get( i ), useAndOperator );
        }
        
        // wrap each composite condition with a compound-type container
        return groupConditionsAsNested ? FilterSpecHelper.createNestedCondition( whereConditions )
                                       : whereConditions;
    }
    
    /**
     * Parses a negated condition expression.
     * If the negated expression is a {@link CustomExpression}, a negated state is saved
     * in the expression's {@link ManifestExtensionElementBase#setData} property, indexed 
     * by PROPERTY_IS_NEGATED_EXPRESSION; 
     * otherwise the negated query condition is set to have a negated state.
     * @param notExpr
     * @return
     * @throws OdaException
     */
    private QuerySearchCondition parseNotExpression( NotExpression notExpr )
        throws OdaException
    {
        FilterExpression negatingExpr = notExpr.getNegatingExpression();
        if( negatingExpr instanceof CustomExpression )
        {
            CustomExpression negatedExpr = (CustomExpression) negatingExpr;
            // The negation is stored on the CustomExpression itself, so
            // parseCustomFilterExpression can build a negated predicate such as NOT LIKE. It is
            // not wrapped around the result.
            negatedExpr.setData( PROPERTY_IS_NEGATED_EXPRESSION, Boolean.TRUE );
            return parse( negatedExpr );
        }
        
        // else child to negate is a CompositeExpression
        QuerySearchCondition negatedCond = parse( negatingExpr );
        // a composite expression without conditions has nothing to negate
        if( negatedCond == null )
            return null;
        // so, set only top-parent ConditionExpression instance to full negated state
        negatedCond.setNegatedCondition( true );
        return negatedCond;
    }

    /**
     * @throws OdaException
     *             if a failure occurs in constructing the substitute
     *             <code>QueryCondition</code>, or when validation fails.
     */
    private QuerySearchCondition parseCustomFilterExpression( CustomExpression customExpr )
        throws OdaException
    {
        String exprOperatorId = customExpr.getId();
        // The custom expression id must be a decimal integer matching one of the
        // CONDITION_OPERATOR constants. Otherwise Integer.valueOf throws NumberFormatException.
        int exprOperator = Integer.valueOf( exprOperatorId ).intValue();
        // An optional expression with no argument values adds no condition. A null result is
        // skipped by the composite parser.
        if( customExpr.isOptionable() && ! customExpr.getArguments().hasValues() )
            return null;

        // check if the specified custom expression has been set to 
        // its negated state; 
        Object negatedValue = customExpr.getData( PROPERTY_IS_NEGATED_EXPRESSION );
        // A missing or non-Boolean data value means the expression is not negated.
        boolean isNegatedOperator = negatedValue instanceof Boolean ? 
                                    ((Boolean)negatedValue).booleanValue() : false;

        QuerySearchCondition exprCondition = null;     
        try 
        {
            exprCondition = createVariablePredicate( customExpr.getVariable(), 
                                                     customExpr.getArguments(),
                                                     exprOperator,
                                                     isNegatedOperator );
        }
        catch( OdaException ex )
        {
            // throws driver-specific exception
            throw ValidatorUtil.newFilterExprException( customExpr, ex );
        }
        
        // validate supported data types of the variable
        validateExprVariableDataType( customExpr );
            
        return exprCondition;
    }

    /**
     * Creates an instance of a {@link QuerySearchCondition} for the variable and specified operator.
     * The <code>isNegatedOperator</code> parameter signals the created query condition to have a negated state.
     * Conditions <code>LIKE_ESCAPE</code> and <code>NOT_LIKE_ESCAPE</code>
     * require a <code>valueExpressions</code> object to have three {@link QueryValueExpression} instances.
     * @param variable
     * @param args
     * @param conditionOperator
     * @param isNegatedOperator
     * @return an instance of {@link QuerySearchCondition}
     * @throws OdaException
     * @see QueryModel#CONDITION_OPERATOR_LIKE_ESC
     * @see QueryModel#CONDITION_OPERATOR_NOT_LIKE_ESC
     */
    private QuerySearchCondition createVariablePredicate( ExpressionVariable variable,
                                                          ExpressionArguments args,
                                                          int conditionOperator,
                                                          boolean isNegatedOperator )
        throws OdaException
    {
        QueryValueExpression[] leftRightExprs = createPredicateValueExpressions( variable, 
                                                                             args, 
                                                                             conditionOperator );
        return FilterSpecHelper.createPredicate( conditionOperator, 
                                                                isNegatedOperator, 
                                                                leftRightExprs );
    }
    
    /**
     * Constructs an array of already parsed and parameterized {@link QueryValueExpression} instances, beginning with
     * the SQM <code>Expression</code> object for the column name 
     * expression (i.e. variable) of this {@link CustomExpression},
     * followed by the <code>Expression</code> objects for the operator's arguments.
     * A <code>LIKE ESCAPE</code> and <code>NOT LIKE ESCAPE</code> operator as defined by supported operator ids
     * requires three {@link QueryValueExpression} elements:
     * <code>String_pattern_expression LIKE valueExpressions[1] ESCAPE valueExpressions[2]</code>.
     * @throws OdaException if the variable or an argument fails to be parsed
     * @see QueryModel#CONDITION_OPERATOR_LIKE_ESC
     * @see QueryModel#CONDITION_OPERATOR_NOT_LIKE_ESC
     */
    private QueryValueExpression[] createPredicateValueExpressions( ExpressionVariable variable, 
                                                                ExpressionArguments args, 
                                                                int conditionOperator )
        throws OdaException
    {
        // first array element is the variable of the condition
        int argValuesCount = args.valueCount();
        QueryValueExpression[] leftRightExprs = new QueryValueExpression[ argValuesCount + 1 ];
        
        boolean cacheDerivedOdaDataType = false;
        leftRightExprs[0] = parse( variable.getValueExpression(), true, cacheDerivedOdaDataType );
        
        // Element 0 of the result holds the variable, so arguments fill positions from 1. For
        // example, 2 arguments give an array of 3.
        int leftRightExprsIndex = 1;
        for( int i = 0; i < argValuesCount; i++ )
        {
            // by default, parameterize each of the operator's argument
            boolean useAsVariable = true; 
            
            // for LIKE ESC or NOT LIKE ESC operator, 
            // a literal must be used for the 'escape' argument;
            if( ( conditionOperator == CONDITION_OPERATOR_LIKE_ESC ||
                 conditionOperator == CONDITION_OPERATOR_NOT_LIKE_ESC )    &&
                 i == 1 )   // argument index of the 2nd operator argument
                 useAsVariable = false; 
            
            // Every parameterized argument appends its value to the filter spec variables in parse
            // order. That order must match the left-to-right '?' order in the generated condition.
            leftRightExprs[ leftRightExprsIndex++ ] = parse( args.getValueExpression( i ), 
                                                                      useAsVariable, 
                                                                      cacheDerivedOdaDataType );            
        }
        
        return leftRightExprs;
    }

    /**
     * Returns whether this query model has a combined filter expression in the ON condition of the JOIN table expression.
     * @return  true if this query model has added a combined filter spec in the ON condition of a JOIN table expression,
     *          otherwise false
     */
    public boolean isFilterInJoinCondition()
    {
        return ( m_filterSpecInJoinRef != null );
    }

    /**
     * Returns the count of JOIN table expression variables that were defined before this query's filter spec.
     * @return  a value greater than 0 if there are JOIN table expression variables considerred to be first in order;
     *          otherwise 0 
     */
    public int getPreFilterSpecJoinVariableCount()
    {
        // This is zero when the filter spec went to the WHERE clause.
        return ( m_filterSpecInJoinRef == null ) ? 0 
                : m_filterSpecInJoinRef.getPreFilterSpecJoinVariableCount();
    }
    
	private boolean isCombinedQuery()
	{
		return ! getCombinedResultColumns().isEmpty();
	}
	
    /**
     * Returns whether this query model instance is a participant of a combined query.
     * Use isCombinedQuery() to determine if a combined query on the combining models 
     * will have at least one column included in the combined result.  
     * @return  true if this query is a participant of a combined query, otherwise false
     */
    boolean isCombiningQuery()
    {
        return m_isCombiningQuery;
    }
    
    /**
     * Sets if this query is a participant of a combined query.
     * @param isCombiningQuery
     * @see #isCombiningQuery
     */
    public void setIsCombiningQuery( boolean isCombiningQuery )
    {
        m_isCombiningQuery = isCombiningQuery;
    }
    
	/**
	 * Creates and returns a new {@link ValueExpressionFunction} based on the specified
	 * <code>AggregateExpression</code>.
	 *  
	 * @param aggrExpr		an <code>AggregateExpression</code>
	 * @return				a <code>ValueExpressionFunction</code> equivalent to the specified
	 *                      <code>AggregateExpression</code>
     * @throws OdaException
	 */
    public QueryValueExpression parseAggregateExpression( AggregateExpression aggrExpr )
        throws OdaException
    {
        ValueExpressionFunction aggrExprFunction;
        try
        {
            aggrExprFunction = 
                ResultSpecHelper.createValueExpressionFunction( aggrExpr, this );
        }
        catch( OdaException ex )
        {
            throw ValidatorUtil.newAggregateException( aggrExpr, ex );
        }

        // validate supported data types of the variable
        validateExprVariableDataType( aggrExpr );
        
        return aggrExprFunction;
    }
    
    /**
     * Validates if the specified result projection is valid for processing prior to adding the projection.
     * A <code>ResultProjection</code> is validated only if it has at least
     *  <ul>
     *  <li>one aggregated, added or hidden <code>ResultColumn</code>.</li>
     *  </ul>
     *  
     * @param resultProj
     * @throws OdaException
     */
    private void validateResultProjection( ResultProjection resultProj )
        throws OdaException
    {
        if( resultProj == null ) // no ResultProjection specified
            return;

        // ok to ignore hiddenColumns and aggregatedColumns if the resultProj has none 
        // so that aggregateExprMap would not be modified
        if( resultProj.getAggregatedColumns().isEmpty() &&
            resultProj.getAddedResultColumns().isEmpty() &&
            resultProj.getHiddenResultColumns().isEmpty() )
        {
            return;
        }

        // continue to individually validate ResultSpec's components
        OdaException rootEx = null;

        try
        {
            ResultSpecHelper.validateColumnProjection( resultProj, this );
        }
        catch( OdaException ex )
        {
            rootEx = ValidatorUtil.addException( rootEx, ex );
        }

        try
        {
            validateAggregateProjection( resultProj );
        }
        catch( OdaException ex )
        {
            rootEx = ValidatorUtil.addException( rootEx, ex );
        }

        if( rootEx != null )
            throw rootEx;
    }
    
    private void validateAggregateProjection( ResultProjection resultProj )
        throws OdaException
    {
        // this the target map of entries of the client-defined aggregations
        Map<ColumnIdentifier, AggregateExpression> aggregateMap = 
                                                        resultProj.getAggregatedColumns();
        if( aggregateMap.isEmpty() )
            return;
        
        ResultSpecHelper.validateQueryForAggregation( resultProj, this );

        // normalize all the client-specified target column aliases, names, indices so that
        // only column name aliases are keys to the map
        Map<ColumnIdentifier, AggregateExpression> resolvedKeysInAggregateMap = new LinkedHashMap<ColumnIdentifier, AggregateExpression>( aggregateMap.size() );
        // resolveColumnName changes each key in place, which can change its hash. The map is
        // rebuilt so later lookups find the keys, and the LinkedHashMap keeps the client's order.
        for( Map.Entry<ColumnIdentifier, AggregateExpression> aggregateMapEntry : aggregateMap.entrySet() )
        {
            ColumnIdentifier targetColumnIdentifier = aggregateMapEntry.getKey();
            QueryExprHelper.resolveColumnName( targetColumnIdentifier, this );
            resolvedKeysInAggregateMap.put( targetColumnIdentifier, aggregateMapEntry.getValue() ); 
        }

        // replace the aggregate expressions entries to the newly re-mapped entries
        aggregateMap.clear();
        aggregateMap.putAll( resolvedKeysInAggregateMap );
        
        // validate individual expressions with contextual info
        ValidationContext myContext = createMyValidationContext( getSQLTextForExecution() );
        
        // continue to validate remaining aggregates
        // even though a prior aggregate was found invalid
        OdaException rootEx = null;
        for( ColumnIdentifier column : aggregateMap.keySet() )
        {
            // An out-of-range column is recorded but the loop goes on, so every invalid aggregate
            // is reported in one exception.
            if( ! isValidResultColumnNumber( column ) )
                rootEx = ValidatorUtil.addException( rootEx, 
                                        new OdaException( Messages.bind( Messages.querySpec_INVALID_COLUMN_IDENTIFIER, 
                                                                         column ) ));
            AggregateExpression aggrExpr = aggregateMap.get( column );
            try
            {
                aggrExpr.validate( myContext );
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
     * Returns whether an aggregate expression is a <code>COUNT</code> aggregate expression.
     * @param exprId    an aggregate expression id
     * @return true     if the aggregate expression is a <code>COUNT</code> aggregate expression,
     *                  otherwise false
     */
    public static boolean isCountAggregateExpression( String exprId )
    {
        // exprId must not be null. The match ignores case, so "count" and "Count" both qualify.
        return exprId.equalsIgnoreCase( AGGREGATE_EXPR_TYPE_COUNT );
    }
    
	private void addResultProjectionAndOrdering( ResultProjection resultProj,
                                                 SortSpecification sortSpec )
        throws OdaException
	{
		// first add ResultProjection and its hidden columns to our local representation
		try
        {
		    projectColumns( resultProj );
        }
        catch( OdaException ex )
        {
            throw ValidatorUtil.newResultProjectionException( resultProj, ex );
        }
		
		// construct the order-by specs of the SortSpecification
		try
        {
            addSortSpecification( sortSpec );
        }
        catch( OdaException ex )
        {
            throw ValidatorUtil.newSortSpecException( sortSpec, ex );
        }
        
        // Processing note that enables the following method-call to modify model's Order By clause:
        // If client specified any hidden column, adjust client's sort key expression
        // to its corresponding result column in projection; order-by specs must have been set 
        // prior to this adjustment.
        removeTargetHiddenColumns();

        // Aggregates are projected after hidden columns are removed. The unique-column adjustment
        // below must follow this step so it sees the aggregate columns.
        try
        {
            ResultSpecHelper.projectAggregates( resultProj, this );
        }
        catch( OdaException ex )
        {
            throw ValidatorUtil.newResultProjectionException( resultProj, ex );
        }
        
        // adjust orderBy clause to use column of the select clause for any order-by expr with
        // an equivalent expr; this must be done after any aggregate projection
        SortSpecHelper.adjustOrderByClauseForUniqueColumnRef( this );
	}
	
	/**
	 * Unlike addResultProjectionAndOrdering, this path does no validation and no sort handling.
	 * Target hidden columns stay prepared until removeTargetHiddenColumns runs.
	 */
	public void addResultProjection( ResultProjection resultProj )
        throws OdaException
	{
	    try
        {
	        // first add ResultProjection and hidden columns
            projectColumns( resultProj );
            
            ResultSpecHelper.projectAggregates( resultProj, this );
        }
        catch( OdaException ex )
        {
            throw ValidatorUtil.newResultProjectionException( resultProj, ex );
        }
	}
	
	/**
	 * Parses and add value expressions of the specified ResultProjection to the underlying
	 * SqmQueryStmt.
     * @throws OdaException
	 */
    private void projectColumns( ResultProjection resultProj )
        throws OdaException
    {
        // Stale hidden columns from an earlier projection are cleared first, so a null projection
        // leaves none.
        m_targetHiddenColumns = null;

        if( resultProj == null )
            return;
           
        // first parse and add value expressions specified by client
        ResultSpecHelper.projectAdditionalColumns( this, 
                                                   resultProj.getAddedResultColumns() );
           
        // prepare hidden columns for later removal from the select clause
        m_targetHiddenColumns = ResultSpecHelper.prepareHiddenColumns( this, 
                resultProj.getHiddenResultColumns() );
    }
    
    /**
     * @param resultColumn  a <code>ResultColumn</code>
     * @return  true    if the specified <code>ResultColumn</code> is a target hidden column, otherwise false
     */
    boolean isTargetHiddenColumn( ResultColumn resultColumn )
    {
        // Identity of the prepared ResultColumn objects decides membership, as stored by
        // prepareHiddenColumns.
        if( m_targetHiddenColumns == null || m_targetHiddenColumns.isEmpty() )
            return false;
        return m_targetHiddenColumns.contains( resultColumn );
    }
    
    /**
     * Removes the ResultColumns that were added to selectClause but to be hidden from result.
     * <p>For example, a hidden column becomes the order-by key column of the query statement;
     * such an order-by key is added to Order By clause
     * after processing the client's order-by spec, if any,
     * and set to represent a hidden column.
     * @see ResultSpecHelper#prepareHiddenColumns
     * @throws OdaException
     */
    private void removeTargetHiddenColumns()
        throws OdaException
    {
        if( m_targetHiddenColumns == null || m_targetHiddenColumns.isEmpty() )
            return;
        
        // adjust query's order-by clause for each of the target hidden columns
        SortSpecHelper.adjustQueryOrderByClauseForHiddenColumns( this, m_targetHiddenColumns);
        
        // remove target each hidden column from select clausespec
        for( ResultColumn targetHiddenColumn : m_targetHiddenColumns )
        {
            // delete QueryValueExpression that is the Expression of the ResultColumn to be hidden
            StatementHelper.removeValueExpression( targetHiddenColumn.getValueExpr() );
        }

        // Cleared so the same columns are not removed or re-applied to the order-by clause a
        // second time.
        m_targetHiddenColumns = null;
    }
    
    /**
     * The list of <code>ResultColumns</code> that have been defined by the corresponding query spec
     * at the time this query model is constructed.
     * @return
     */
    List<ResultColumn> getOriginalResultColumns()
    {
        return m_originalResultColumns;
    }
    
    /**
     * The list of <code>ResultColumns</code> of this model after combining with another query;
     * an empty list if this model has not been the target of a combining query.
     * @see #combineWithQuery(QueryModel, CombinedQuery, IConnectionProfile)
     * @return
     */
    List<ResultColumn> getCombinedResultColumns()
    {
        if( m_combinedResultColumns == null )
            return Collections.emptyList();
        else
            return m_combinedResultColumns;
    }
    
    /**
     * Sets the lists of elements to be combined with this from a combining query operation.
     * @param combinedResultColumns    
     * @see #combineWithQuery(QueryModel, CombinedQuery, IConnectionProfile)
     */
    private void setCombinedResultColumns( List<ResultColumn> combinedResultColumns )
    {
        m_combinedResultColumns = combinedResultColumns;
    }

	public boolean isValidResultColumnNumber( ColumnIdentifier columnIdentifier )
	{
        if( ! columnIdentifier.isValid() )
            return false;
        int numResultColumns = getOriginalResultColumns().size();
        // The larger of the original and combined column counts is the bound. A combined query may
        // expose more columns than were first parsed.
        if( getCombinedResultColumns().size() > numResultColumns )
            numResultColumns = getCombinedResultColumns().size();
        // With no known columns and no live connection, the column count cannot be checked, so any
        // valid identifier is accepted.
        if( numResultColumns == 0 && ! isConnected() )
            return true;
        else if( columnIdentifier.isIdentifiedByNumber() &&     // column number too big
            columnIdentifier.getNumber().intValue() > numResultColumns )
            return false;
        return true;
	}
	
    /**
     * Validates the current SortSpecification of this SQL query.
     * @param sortSpec
     * @throws OdaException
     */
    private void validateSortSpecification( SortSpecification sortSpec )
        throws OdaException
    {
        if(sortSpec == null || sortSpec.getSortKeyCount() == 0)
            return; // returns if client has not specified any sort key

        ValidationContext myContext = createMyValidationContext( getSQLTextForExecution() );
        sortSpec.validate( myContext );
    }
    
    /**
     * Parses the specified sortSpec and adds it to the order-by clause of this query.
     * @param sortSpec		a sort specification to be included with
     *                      the result ordering of this SQM query; can be <code>null</code>
     */
    private void addSortSpecification( SortSpecification sortSpec ) 
        throws OdaException
    {
        List<OrderBySpecification> dynamicOrderBySpecList = SortSpecHelper.createOrderBySpecList( sortSpec, this );
        addOrderBySpec( dynamicOrderBySpecList );
    }

    /**
     * @param dynamicOrderBySpecList
     */
    private void addOrderBySpec( List<OrderBySpecification> dynamicOrderBySpecList )
    {
        // A null or empty list leaves the order-by clause unchanged.
        if( dynamicOrderBySpecList == null || dynamicOrderBySpecList.isEmpty() )
            return;   // nothing to do
        
        SortSpecHelper.addDynamicOrderBySpec( dynamicOrderBySpecList, this );
    }
    
    void resolveOdaDataType( ValueExpression odaValueExpr )
        throws OdaException
    {
        // Parsing only to derive and cache the ODA data type. The parsed result is discarded and
        // validation is skipped.
        parse( odaValueExpr, false, true, false );
    }
    
    /**
     * Parses the specified expression and returns the equivalent SQM query value expression.
     * @param odaValueExpr
     * @return
     * @throws OdaException
     * @see #parse(ValueExpression, boolean, boolean, boolean)
     */
    QueryValueExpression parse( ValueExpression odaValueExpr ) 
        throws OdaException
    {
        return parse( odaValueExpr, 
                      false, // useVariableForSimpleExpr: for filter spec parsing
                      false, // cacheDerivedOdaDataType: not caching if top-level expression
                      true   // doValidate: by default, validate the newly-parsed ValueExpression
                      );
    }
    
    private QueryValueExpression parse( ValueExpression odaValueExpr, 
                                       boolean useVariableForSimpleExpr, 
                                       boolean cacheDerivedOdaDataType )
    throws OdaException
    {
        return parse( odaValueExpr, 
                      useVariableForSimpleExpr, 
                      cacheDerivedOdaDataType,
                      true   // doValidate: by default, validate the newly-parsed ValueExpression
                      );
    }
    
    /**
     * Parses the <code>odaValueExpr</code> and returns the equivalent SQM query value expression.
     * @param odaValueExpr
     * @param useVariableForSimpleExpr
     *      an optional boolean to indicate whether a {@link SimpleValueExpression} is used to convert
     *      to a SQM variable value expression; only a <code>SimpleValueExpression</code> used by
     *      a filter expression requires this parsing scenario
     * @param cacheDerivedOdaDataType
     *      an optional boolean to indicate whether the derived data type should be 
     *      cached for the odaValueExpr
     * @param doValidate
     *      an optional boolean to indicate whether to validate the <code>odaValueExpr</code> for
     *      unsupported type and argument data type checking,
     *      prior to parsing it for execution
     * @return
     * @throws OdaException
     */
    private QueryValueExpression parse( ValueExpression odaValueExpr, 
                                        boolean useVariableForSimpleExpr,
                                        boolean cacheDerivedOdaDataType, 
                                        boolean doValidate )
    throws OdaException
    {
        if( odaValueExpr instanceof AtomicValueExpression )
        {
            if( odaValueExpr instanceof ColumnValueExpression )
                return QueryExprHelper.convertColumnValueExpression( (ColumnValueExpression) odaValueExpr, this );
            
            if( odaValueExpr instanceof SimpleValueExpression )
                return parseSimpleValueExpression( (SimpleValueExpression) odaValueExpr, 
                                                   useVariableForSimpleExpr );
            
            if( odaValueExpr instanceof FunctionValueExpression )
            {
                if( doValidate )
                    validateValueExpression( odaValueExpr );
                return parseFunctionValueExpression( (FunctionValueExpression) odaValueExpr, 
                                                     cacheDerivedOdaDataType, 
                                                     doValidate );
            }
        }
        else 
        {
            if( odaValueExpr instanceof CombinedValueExpression )
                return parseCombinedValueExpression( (CombinedValueExpression) odaValueExpr, 
                                                     cacheDerivedOdaDataType, 
                                                     doValidate );
            
            if( odaValueExpr instanceof NestedValueExpression )
                return parseNestedValueExpression( (NestedValueExpression) odaValueExpr, 
                                                   cacheDerivedOdaDataType, 
                                                   doValidate );
        }

        throw new OdaException( Messages.bind( Messages.queryModel_UNSUPPORTED_QUERY_TYPE,
                                                odaValueExpr) );
    }
    
    /**
     * Constructs a SQM simple literal {@link QueryValueExpression} of the <code>odaSimpleExpr</code>,
     * or a SQM variable expression whose value is saved as a filter spec variable value.
     * @param odaSimpleExpr
     * @param useVariableForSimpleExpr 
     *      an optional boolean to indicate whether a {@link SimpleValueExpression} is used to convert
     *      to a SQM variable value expression; only a <code>SimpleValueExpression</code> used by
     *      a filter expression requires this parsing scenario
     * @return              an instance of QueryExpression
     * @throws OdaException
     */
    private QueryValueExpression parseSimpleValueExpression( SimpleValueExpression odaSimpleExpr,
                                                             boolean useVariableForSimpleExpr )
        throws OdaException
    {
        // Outside filter parsing the value is inlined as a literal, so nothing is added to the
        // filter spec variables.
        if( ! useVariableForSimpleExpr )
        {
            String exprValueStr = getStringValue( odaSimpleExpr );
            return QueryExprHelper.createValueExpressionSimple( exprValueStr, null );
        }
        
        // this expression has a variable; save its value 
        getFilterSpecVariables().addVariableValue( odaSimpleExpr.getValue() );

        return QueryExprHelper.createValueExpressionVariable( null, null );
    }

    /**
     * Returns the string literal equivalent of data value in this {@link SimpleValueExpression}
     * using the application's locale.  If the value is string, adds the proper quotes, if necessary.
     * @return the string literal for this {@link SimpleValueExpression} instance
     */
    private String getStringValue( SimpleValueExpression odaSimpleExpr )
    {
        Object value = odaSimpleExpr.getValue();
        String valueStr = null;
        // Only Double and BigDecimal go through the locale-specific format of the connection
        // profile. Other values use String.valueOf.
        if( value instanceof Double || value instanceof BigDecimal )
            valueStr = getLocaleNumberFormat().format( value );

        // format any other type of value spcifically if necessary
        if( valueStr == null )
            valueStr = String.valueOf( value );
        
        Integer odaDataType = odaSimpleExpr.getOdaDataType();
        // Without an ODA data type, no quotes are added even for text values.
        if( odaDataType != null )
        {
            int odaDataTypeCode = odaDataType.intValue();
            // add single quotes in case of string, date, time ,timestamp
            if( odaDataTypeCode == Types.CHAR ||
                    odaDataTypeCode == Types.DATE ||
                    odaDataTypeCode == Types.TIME ||
                    odaDataTypeCode == Types.TIMESTAMP )
                valueStr = QueryExprHelper.addsLiteralQuotes( valueStr, this );
        }
        
        return valueStr;
    }
          
    /**
     * Parses the specified {@link FunctionValueExpression} and returns a {@link ValueExpressionFunction} 
     * that is equivalent to the odaFuncExpr.
     * @param odaFuncExpr
     * @param cacheDerivedOdaDataType
     *      an optional boolean to indicate whether the derived data type should be 
     *      cached for the argument expressions
     * @param doValidate     
     *      check for unsupported and invalid argument data types of a function expression;
     *      by default set to a true value
     * @return
     * @throws OdaException
     */
    private QueryValueExpression parseFunctionValueExpression( FunctionValueExpression odaFuncExpr,
                                                               boolean cacheDerivedOdaDataType, 
                                                               boolean doValidate )
        throws OdaException
    {
        ExpressionArguments funcArgs = odaFuncExpr.getArguments();
        List<QueryValueExpression> funcArgList = null;
        // A function without arguments passes a null argument list, not an empty one.
        if( funcArgs.hasValues() )
        {
            int numArgValues = funcArgs.valueCount();
            funcArgList = new ArrayList<QueryValueExpression>( numArgValues );
            for( int i = 0; i < numArgValues; i++ )
            {
                ValueExpression odaArgExpr = funcArgs.getValueExpression( i );
                QueryValueExpression sqmArgExpr = parse( odaArgExpr, 
                                                         false, 
                                                         cacheDerivedOdaDataType, 
                                                         doValidate );
                // A null parse result for any argument fails the whole function, naming that
                // argument.
                if( sqmArgExpr == null )
                {
                    throw new OdaException( 
                        Messages.bind( Messages.querySpec_INVALID_FUNC_ARG, 
                                        odaArgExpr, odaFuncExpr.getName() ) ); 
                }
                
                funcArgList.add( sqmArgExpr );
            }
        }
        
        // validate data types of function arguments
        validateExprArgumentsDataType( odaFuncExpr );
        
        return QueryExprHelper.createValueExpressionFunction( odaFuncExpr.getName(), 
                                                              funcArgList,
                                                              this );
    }

    /**
     * @param odaCombinedExpr
     * @param cacheDerivedOdaDataType
     *      an optional boolean to indicate whether the derived data type should be 
     *      cached for the odaCombinedExpr
     * @param doValidate
     * @return
     * @throws OdaException
     */
    private QueryValueExpression parseCombinedValueExpression( CombinedValueExpression odaCombinedExpr, 
                                                               boolean cacheDerivedOdaDataType, 
                                                               boolean doValidate )
        throws OdaException
    {
        QueryValueExpression queryValueExpr = 
                QueryExprHelper.createValueExpressionCombined( 
                        odaCombinedExpr.getCombinedOperator(),
                        parse( odaCombinedExpr.getLeftExpression(), 
                               false, 
                               cacheDerivedOdaDataType,
                               doValidate ),
                        parse( odaCombinedExpr.getRightExpression(), 
                               false, 
                               cacheDerivedOdaDataType,
                               doValidate ));
        
        // When caching is requested, the combined expression's type is read and stored back on it,
        // so the derived type is kept.
        if( cacheDerivedOdaDataType )
            // cache derived odaDataInfo on the combinedExpr argument
            odaCombinedExpr.setOdaDataType( odaCombinedExpr.getOdaDataType() );

        return queryValueExpr;
    }
    
    private QueryValueExpression parseNestedValueExpression( NestedValueExpression odaNestedExpr, 
                                                             boolean cacheDerivedOdaDataType, 
                                                             boolean doValidate )
        throws OdaException
    {
        return QueryExprHelper.createValueExpressionNested( 
                parse( odaNestedExpr.getNestedExpression(), 
                       false, 
                       cacheDerivedOdaDataType, 
                       doValidate ));
    }

	/**
	 * Combine the result sets of this QuerySpecification object with another such that the SqlMeta database
     * model can maintain query semantics. This is mainly achieved by having a join between the two queries. 
	 */
    public QueryModel combineWithQuery( QueryModel withQueryModel,
                                        CombinedQuery combinedQuery,
                                        IConnectionProfile dbProfile)
        throws OdaException
    {
        String methodName = "combineWithQuery(QueryModel,CombinedQuery,IConnectionProfile)"; //$NON-NLS-1$
        getLogger().entering( sm_className, methodName );

        getLogger().logp( Level.FINEST, sm_className, methodName,
                                        "Validating combinedQuery supportability..." ); //$NON-NLS-1$
        // validate supported queries in prerequisite to parsing/combining the specified CombinedQuery
        this.validateJoinSupportability( combinedQuery.getLeftQuery().getBaseQuery() );
        withQueryModel.validateJoinSupportability( combinedQuery.getRightQuery().getBaseQuery() ); 

        // the combined condition is validated when processed below
        boolean doValidateCombinedCondition = false;
        this.validateJoinSupportability( withQueryModel, 
                                         combinedQuery, 
                                         dbProfile, 
                                         doValidateCombinedCondition );
               
        getLogger().logp( Level.FINEST, sm_className, methodName,
                                        "Processing combined condition..." ); //$NON-NLS-1$

        // find the tables to join and validate the combined condition
        JoinExprHelper.QualifiedJoin joinClause = findJoinTablesAndCondition( withQueryModel, combinedQuery, dbProfile );
        
        QueryModel targetModel = joinClause.getCombiningTargetModel();
        QueryModel rightModel = joinClause.getCombiningRightModel();
        List<TableExpression> joinTables = joinClause.getJoinTables(); 

        ResultSpecHelper.combineResultColumns( targetModel, rightModel, joinTables );
        
        // save the combined list of ResultColumns because it is needed to validate this combining query
        targetModel.setCombinedResultColumns( ResultSpecHelper.getEffectiveResultColumns( targetModel ));

        TableJoined joinedTable = null;
        boolean isExistingJoinedTable = false;
        // Reference comparison: the same TableExpression on both sides means the copies already
        // share a table, so no new joined table is created.
        if( joinTables.get( 0 ) != joinTables.get( 1 ) )
        {
            joinedTable = JoinExprHelper.addJoinedTable( targetModel, rightModel, 
                                                         joinTables.get( 0 ), joinTables.get( 1 ), 
                                                         combinedQuery.getCombinedType() ); 
            
            // set join condition instead of where clause; to make query (that has join-type of an inner join)  
            // standard compliant in order to be able to handle combined cross joins
            QuerySearchCondition newJoinCondition = joinClause.getJoinCondition();
            addJoinCondition( joinedTable, newJoinCondition );
        }
        else
        {
            // tables to join of this pair are identical
        	getLogger().logp( Level.FINEST, sm_className, methodName,
                                            "Joining same table expression..." ); //$NON-NLS-1$
            
            // When the shared table already sits inside a join, that join's ON condition is
            // extended instead of adding a new one.
            if( joinTables.get( 0 ).eContainer() instanceof TableJoined )
            {
                // table to join is the result of another previous Join operation
                joinedTable = (TableJoined) joinTables.get( 0 ).eContainer();
                isExistingJoinedTable = true;
            }
        }
        
    	if( isExistingJoinedTable )
        {    
    	    getLogger().logp( Level.FINEST, sm_className, methodName,
                                            "Merging join condition..." ); //$NON-NLS-1$
            // the target tables of join have been merged
            
            // merge existing SearchCondition in the JoinTable of rightModel with this JoinTable
            targetModel.mergeJoinSearchCondition( joinedTable, rightModel, joinTables, combinedQuery );
        }
        
        getLogger().logp( Level.FINEST, sm_className, methodName,
                                        "Merging Where condition and OrderBy clause..." ); //$NON-NLS-1$

        
        // combine the where clause of right join qSpec to left qSpec
        QuerySearchCondition rightModelWhereCondition = StatementHelper.getSearchCondition( rightModel.getQueryStatement() );
        // The right side's WHERE condition is ANDed into the target's.
        targetModel.addWhereCondition( rightModelWhereCondition );
        
        // merge parameter values
        targetModel.getParameterValues().merge( rightModel.getParameterValues() );
        
        // combine the orderBy clause of right join qSpec to left qSpec
        List<OrderBySpecification> rightModelOrderByClause = SortSpecHelper.getQueryOrderByClause( rightModel );
        targetModel.addOrderBySpec( rightModelOrderByClause );
           
        // keep track of this new left query spec on withQueryModel that will use it as combining query spec
        withQueryModel.addCompatibleCopy( targetModel );

        getLogger().exiting( sm_className, methodName );

        return targetModel;
    }
    
    /**
     * Returns a copy of the combining de facto target and the combining right <code>QueryModel</code>s
     * found in this <code>QueryModel</code> and the <code>withQueryModel</code>
     * once they are validated to contain the combined condition.
     * @param withQueryModel
     *          the right query model of a combined query
     * @param combinedQuery
     * @param dbProfile
     * @return
     * @throws OdaException
     */
    private JoinExprHelper.QualifiedJoin findJoinTablesAndCondition( QueryModel withQueryModel, 
                                                      CombinedQuery combinedQuery, 
                                                      IConnectionProfile dbProfile )
        throws OdaException
    {
        // Both sides are re-parsed into fresh copies, so joining them does not change this model
        // or withQueryModel.
        QueryModel targetModel = copyCombiningModel( this, dbProfile );
        QueryModel rightModel = copyCombiningModel( withQueryModel, dbProfile );
        // add the QuerySpecifications in context of this CombinedQuery
        targetModel.addCombiningQuerySpecModel( combinedQuery.getLeftQuery(), this );
        targetModel.addCombiningQuerySpecModel( combinedQuery.getRightQuery(), withQueryModel );
        // first obtain all the ColumnIdentifiers from all combining QuerySpecifications
        // to all the QueryModel copies
        rightModel.addCombiningQuerySpecModels( targetModel.getCombiningQuerySpecModels() );

        // can now validate the combined condition
        JoinExprHelper.QualifiedJoin qualifiedJoin = 
                JoinExprHelper.findJoinTablesAndCondition( targetModel, 
                                                           rightModel, 
                                                           combinedQuery.getCombinedCondition() );

        // set state to false, not needed to indicate this QueryModel
        // is undergoing the combining operation in an external QueryModel
        targetModel.setIsCombiningQuery( false );
        rightModel.setIsCombiningQuery( false );

        return qualifiedJoin;
    }
    
    /**
     * Re-constructs a new {@link QueryModel} that is a replicate and a verifiable copy of
     * <code>fromModel</code>.
     * Adds the re-constructed <code>toModel</code> to <code>fromModel</code>'s list of compatible copies
     * @param fromModel the original source query model
     * @param dbProfile
     * @return
     * @throws OdaException
     */
    private static QueryModel copyCombiningModel( QueryModel fromModel, IConnectionProfile dbProfile )
        throws OdaException
    {
        // The copy is rebuilt from the execution SQL text, so it includes any filter, projection
        // and sort already added to fromModel. The cached parameter values are merged so they stay
        // aligned.
        QueryModel newModel = doParse( fromModel.getSQLTextForExecution(), dbProfile );
        newModel.getParameterValues().merge( fromModel.getParameterValues() );

        // the copy maintains the target state of the fromModel
        newModel.setIsCombiningQuery( fromModel.isCombiningQuery() );
        // keep track of this new join model, mainly to use in filter spec parsing.
        fromModel.addCompatibleCopy( newModel ); 
        return newModel;
    }
    
    /**
     * Merges the search conditions assigned on the join table references into one boolean expression.
     * @param toJoinedTable
     * @param fromQueryModel
     * @param equivToJoinTables
     * @param combinedQuery
     * @throws OdaException
     */
    private void mergeJoinSearchCondition( TableJoined toJoinedTable, 
                                           QueryModel fromQueryModel,
                                           List<TableExpression> equivToJoinTables, 
                                           CombinedQuery combinedQuery )
        throws OdaException
    {
        QuerySearchCondition joinSearchCondition;
        try
        {
            joinSearchCondition = JoinExprHelper.getJoinSearchCondition( fromQueryModel,
                                                                         equivToJoinTables,
                                                                         toJoinedTable );
        }
        catch( OdaException ex )
        {
            OdaException msgEx = new OdaException( Messages.querySpec_UNABLE_MERGE_EXIST_JOIN_COND );
            msgEx.initCause( ex );
            getLogger().logp( Level.FINE, sm_className, "mergeJoinSearchCondition", //$NON-NLS-1$
                                msgEx.getMessage() + ' ' + fromQueryModel.getSQLTextForExecution() );
            throw ValidatorUtil.newBaseQueryException( combinedQuery, msgEx );
        }
        
        addJoinCondition( toJoinedTable, joinSearchCondition );
    }

    /**
     * Determines whether the underlying sql statment and its value expressions are supported by 
     * its DBMS before attemping to parse and add new definition.
     * @param filterExpr
     * @param resultProj
     */
    public void validateSupportability( FilterExpression filterExpr,
                                        ResultProjection resultProj ) 
        throws OdaException
    {
        if( filterExpr == null && resultProj == null )
            return;

    	// new definitions can only be added to a SELECT query
        if( getQuerySelect() != null )
            return;

        OdaException rootEx = null;
        String errMsg = Messages.bind( Messages.queryModel_UNSUPPORTED_SELECT_QUERY_TYPE, 
                                        getSQLText() ); 
        if( filterExpr != null )
            rootEx = ValidatorUtil.newFilterExprException( errMsg, filterExpr );
        if( resultProj != null )
            rootEx = ValidatorUtil.addException( rootEx,
                           ValidatorUtil.newResultProjectionException( errMsg, resultProj ));

        if( rootEx != null )
            throw rootEx;
    }
    
    /**
     * Validates whether an instance of this query model is supported 
     * as a query of a join operation.
     * @param validatingQuery
     * @throws OdaException    if this query has a GROUP BY clause
     */
    public void validateJoinSupportability( BaseQuery validatingQuery )
        throws OdaException
    {
        if( ResultSpecHelper.hasQueryGroupByClause( this ) )
            throw ValidatorUtil.newBaseQueryException( Messages.querySpec_UNABLE_MERGE_GROUPBY_QUERY, 
                                                       validatingQuery );
    }             
    
    /**
     * Validates whether this instance and the <code>withQueryModel</code> are compatible 
     * for semantics of a combined query. The combining state of both query models is
     * restored after validation.
     * @param withCombiningQuery
     * @param validatingQuery
     * @param dbProfile
     * @param doValidateCombinedCondition
     * @throws OdaException
     */
    public void validateJoinSupportability( QueryModel withCombiningQuery, 
                                            CombinedQuery validatingQuery, 
                                            IConnectionProfile dbProfile, 
                                            boolean doValidateCombinedCondition ) 
        throws OdaException
    {
        boolean wasThisCombiningQuery = isCombiningQuery();
        boolean wasThatCombiningQuery = withCombiningQuery.isCombiningQuery();
        
        // mark both query models as participants of a combined query during validation
        setIsCombiningQuery( true );
        withCombiningQuery.setIsCombiningQuery( true );
        try
        {
            JoinExprHelper.validateCanMergeJoins( this, 
                                                  withCombiningQuery, 
                                                  validatingQuery );
            
            // may validate combinedQuery semantics
            if( doValidateCombinedCondition )
            {
                findJoinTablesAndCondition( withCombiningQuery, 
                                            validatingQuery, 
                                            dbProfile );
            }
        }
        finally
        {
            // restore prior state, also when validation throws
            setIsCombiningQuery( wasThisCombiningQuery );
            withCombiningQuery.setIsCombiningQuery( wasThatCombiningQuery );
        }
    }
    
    /**
     * Validates the specified CombinedQuery instance.
     * @param combinedQuery
     * @throws OdaException
     */
    private void validateCombinedQuery( CombinedQuery combinedQuery )
        throws OdaException
    {
        if( combinedQuery == null )
            return;
         
        // A combined query has no single SQL text, so the context gets an empty query text.
        ValidationContext myContext = createMyValidationContext( "" ); //$NON-NLS-1$
        
        combinedQuery.validate( myContext );
    }
    
    /**
     * Returns the parsed query statement of this query model.
     * @return  the query statement object
     */
    public QueryStatement getQueryStatement()
    {
        return m_sqmQueryStmt;
    }
    
    /**
     * Returns the query statement as a query select statement.
     * @return  the query select statement object, or null if none is defined
     */
    public QuerySelectStatement getQuerySelectStatement()
    {
        return QueryExprHelper.castAsQuerySelectStatement( getQueryStatement() );
    }
    
    public QuerySelect getQuerySelect()
    {
        return QueryExprHelper.getQuerySelect( getQueryStatement() );
    }
    
    /**
     * Returns the QueryExpressionBody of the query select statement.
     * @return
     */
    QueryExpressionBody getQueryExpression()
    {
        return QueryExprHelper.getQueryExpr( getQuerySelectStatement() );
    }
    
    public String getSQLText()
    {
        return m_sqmQueryStmt.getSQL();
    }
    
    /**
     * Returns a formatted single-line sql string for execution of this query model.
     */
    public String getSQLTextForExecution()
    {
        return StatementHelper.getSQLForExecution( m_sqmQueryStmt );
    }
    
    SQLQuerySourceFormat getSourceFormat()
    {
        return m_sourceFormat;
    }
    
    /**
     * A cached <code>NumberFormat</code> instance that 
     * takes into consideration the application locale specified by the connection profile, if any.
     * @return  the number format of this query model
     */
    private NumberFormat getLocaleNumberFormat() 
    {
        // The format is created lazily and cached. resetSpecState clears it, so the locale is read
        // again after a reset.
        if ( m_localeNumberFormat == null ) {
            m_localeNumberFormat = NumberFormat.getInstance( getAppLocale() );
        }
        return m_localeNumberFormat;
    }
    
    /**
     * Find the application locale property from connection.
     */
    private ULocale getAppLocale()
    {
        ULocale appLocale = null;
        if ( m_dbProfile != null )
        {
            Object localeObj = 
                m_dbProfile.getBaseProperties().get( SqmProfileConnection.APPL_ULOCALE_PROP );
            if ( localeObj instanceof ULocale )
                appLocale = (ULocale)localeObj;
        }
        
        // Without a profile or a ULocale property, the JVM default locale is used.
        return appLocale != null ? appLocale : ULocale.getDefault();
    }

	/**
	 * Identifies if the connection profile of this query model is connected.
	 */
    boolean isConnected()
    {
	    return ( m_dbProfile != null &&
                    m_dbProfile.getConnectionState() == IConnectionProfile.CONNECTED_STATE );
	}
    
    /**
     * Returns the cached vendor classification of the DBMS 
     * of the connection profile.
     * @return Returns a DBMS type object determined from the connection profile.
     */
    public DatabaseVendorType getDatabaseVendorType()
    {
        // Cached after the first call. A null profile is passed to DatabaseVendorType as-is.
        if( m_queryDbVendor == null )
            m_queryDbVendor = new DatabaseVendorType( m_dbProfile );

        return m_queryDbVendor; 
    }
    
    /**
     * Returns a list of the sql models contextualized to the sql model 
     * in <code>Map</code> recognized by the respective <code>QuerySpecification</code>.
     * @return
     */
    private Map<QuerySpecification, QueryModel> getCombiningQuerySpecModels()
    {
        if( m_querySpecModels == null )
            m_querySpecModels = new HashMap<QuerySpecification, QueryModel>( 3 );
        return m_querySpecModels;
    }
    
    /**
     * returns whether the specified model is this model or a compatible copy,
     * directly or indirectly, derived from this model.
     * @param combiningModel
     * @return
     * @see #addCompatibleCopy
     */
    boolean isCompatibleCopy( QueryModel combiningModel )
    {
        // The check recurses through copies of copies. A model copied for a combined query that
        // was itself combined again still counts as compatible.
        if( this == combiningModel )
            return true;
        if( combiningModel != null && 
                m_compatibleModels != null )
        {
            if( m_compatibleModels.contains( combiningModel ))
                return true;
            for( QueryModel aCopy : m_compatibleModels )
            {
                if( aCopy.isCompatibleCopy( combiningModel ))
                    return true;
            }
        }

        return false;
    }
    
    /**
     * Adds and saves all <code>QueryModel</code> objects, each of which was derived from combining
     * with this <code>QueryModel</code> object as its combining query model object.
     * @param compatibleModels
     */
    private void addCompatibleCopies( List<QueryModel> compatibleModels )
    {
        if( compatibleModels == null || 
                compatibleModels.isEmpty() )
            return;   // nothing to do
        
        if( m_compatibleModels == null )
            m_compatibleModels = new ArrayList<QueryModel>( compatibleModels.size() );

        for( QueryModel compatibleModel : compatibleModels )
            addCompatibleCopy( compatibleModel );
    }
    
    /**
     * adds and saves a <code>QueryModel</code> object that was derived from combining with this
     * <code>QueryModel</code> object as its combining query model object.
     * @param modelCopy
     */
    private void addCompatibleCopy( QueryModel modelCopy )
    {
        // A model is never added to its own list, so the recursive check above cannot loop on
        // itself.
        if( modelCopy == null || this == modelCopy )
            return;
        if( m_compatibleModels == null )
            m_compatibleModels = new ArrayList<QueryModel>( 1 );
        m_compatibleModels.add( modelCopy );
    }
    
    /**
     * Adds all QuerySpecifications and the QueryModels obtained from combination with this QueryModel.
     */
    private void addCombiningQuerySpecModels( Map<QuerySpecification, QueryModel> combiningModels )
    {
        if( combiningModels == null || combiningModels.isEmpty() )
            return;   // nothing to do
        
        getCombiningQuerySpecModels().putAll( combiningModels );
    }
    
    /**
     * Maps the specified <code>QuerySpecification</code> to its <code>QueryModel</code>
     * in the combining context of this <code>QueryModel</code>.
     */
    private void addCombiningQuerySpecModel( QuerySpecification querySpec, QueryModel queryModel )
    {
        getCombiningQuerySpecModels().put( querySpec, queryModel );
    }
    
    /**
     * Returns the model of columnIdentifier for its query qualifier, if available.
     * @param columnIdentifier
     * @return  the <code>QueryModel</code> of contextually recognized 
     *          <code>org.eclipse.datatools.connectivity.oda.spec.QuerySpecification</code>
     *          whose column objects have been contextually derived in this model
     */
    QueryModel findColumnQueryQualifier( ColumnIdentifier columnIdentifier )
    {
        // Unqualified columns belong to this model's own statement, so no other model is looked
        // up.
        if( ! columnIdentifier.hasQueryQualifier() )
            return null;

        return findColumnQueryQualifier( columnIdentifier.getQueryQualifier() );
    }
    
    /**
     * Finds within the recognizable <code>QuerySpecification</code>s of this QueryModel the model
     * of the specified columnQuerySpec.
     * @param columnQuerySpec
     * @return  model of query spec in the combining context that matches the 
     *          specified query spec from combined query
     */
    private QueryModel findColumnQueryQualifier( QuerySpecification columnQuerySpec )
    {
        Map<QuerySpecification, QueryModel> querySpecModelMap = getCombiningQuerySpecModels();
        // Direct lookup happens first. Nested contexts are searched only when the spec is not a
        // direct key.
        if( querySpecModelMap.isEmpty() )
            return null;

        QueryModel querySpecModel = querySpecModelMap.get( columnQuerySpec );
        if( querySpecModel != null )
            return querySpecModel;

        // search equivalent query spec in more-nested context
        for( QueryModel combiningModel : querySpecModelMap.values() )
        {
            // if combining models are a distinct context, search the set of query models
            if( ! combiningModel.getCombiningQuerySpecModels().equals( querySpecModelMap ))
            {
                querySpecModel = combiningModel.findColumnQueryQualifier( columnQuerySpec );
                if( querySpecModel != null )
                    return querySpecModel;
            }
        }
        
        return null;
    }
    
    /**
     * @param methodName
     * @param filterSpec
     * @param resultProj
     * @param sortSpec
     */
    private static void logResultSetSpecContent( String methodName, 
                                                 FilterExpression filterSpec, 
                                                 ResultProjection resultProj, 
                                                 SortSpecification sortSpec ) 
    {
        final Logger logger = getLogger();
        if( logger.isLoggable( Level.FINE ))
        {
            logger.logp( Level.FINE, sm_className, methodName,
                            "Specified FilterExpression root: {0}", //$NON-NLS-1$
                            filterSpec != null ? filterSpec.getQualifiedId() : NULL_LITERAL );
            if( resultProj == null )
                logger.logp( Level.FINE, sm_className, methodName,
                            "Specified ResultProjection: null" ); //$NON-NLS-1$
            else
                logger.logp( Level.FINE, sm_className, methodName,
                            "Specified ResultProjection: {0} added column(s), {1} hidden column(s), {2} aggregated column(s)", //$NON-NLS-1$
                            new Object[]{ resultProj.getAddedResultColumns().size(),
                                          resultProj.getHiddenResultColumns().size(),
                                          resultProj.getAggregatedColumns().size() } );
            logger.logp( Level.FINE, sm_className, methodName,
                            "Specified SortSpecification: {0}", //$NON-NLS-1$
                            sortSpec != null ? sortSpec.getSortKeyCount() + " sort key(s)" 
                                             : NULL_LITERAL );
        }

        // The full contents are dumped only at FINER, since the toString output can be large.
        final Level TRACE_LEVEL = Level.FINER; 
        if( logger.isLoggable( TRACE_LEVEL ))
        {
            StringBuffer buffer = new StringBuffer( " [" ); //$NON-NLS-1$
            buffer.append( "\nFilter spec: " ); //$NON-NLS-1$
            buffer.append( filterSpec );
            buffer.append( "\nResult projection: " ); //$NON-NLS-1$
            buffer.append( resultProj );
            buffer.append( "\nSort spec: " ); //$NON-NLS-1$
            buffer.append( sortSpec );
            buffer.append( ']' );
            logger.logp( TRACE_LEVEL, sm_className, methodName, buffer.toString() );
        }
    }
    
    /**
     * Searches in 'bind Variables' mode for variables in the overall query model statement.
     * @param excludeFilterSpecVariables
     * @return
     * @see StatementHelper#getAllVariablesInQueryStatement
     */
    int getParametersCountInQuery( boolean excludeFilterSpecVariables )
    {
        List<ValueExpressionVariable> paramVars = 
                StatementHelper.getAllVariablesInQueryStatement( m_sqmQueryStmt, false, null );
        // With exclusion, the variables added by the current filter spec are subtracted. For
        // example, 4 markers in the statement with 1 from the filter spec gives 3.
        return excludeFilterSpecVariables ? paramVars.size() - getFilterSpecVariableCount()
                                          : paramVars.size();
    }

    /**
     * Searches in 'bind Variables' mode for variables defined in the WHERE sub condition of the overall query model statement.
     * <p>If excluding filter spec variables and this query is a combining query, 
     * the variables defined by the filter spec are not counted.
     * @return  the number of '?' variables found in the WHERE sub condition
     * @see QueryExprHelper#getVariableCountInCondition(QuerySearchCondition)
     */
    int getParametersCountInWhereClause( boolean excludeFilterSpecVariables )
    {
        QuerySearchCondition whereCondition = StatementHelper.getSearchCondition( m_sqmQueryStmt );
        if( whereCondition == null )
            return 0;
        
        int whereParamCount = QueryExprHelper.getVariableCountInCondition( whereCondition );
        // Filter spec variables are subtracted from the WHERE count only for a combining query.
        // Otherwise the value is the raw marker count of the WHERE condition.
        if( excludeFilterSpecVariables && isCombiningQuery() )
            whereParamCount -= getFilterSpecVariableCount();
        return whereParamCount;
    }
    
    /**
     * Returns whether this model has any valid cached parameter values. 
     */
    public boolean hasParameterValues() 
    {
        // A count mismatch is reported here as "no values" instead of an exception.
        try
        {
            validateParameterValues();
        }
        catch( OdaException ex )
        {
            return false;
        }
        return getParameterValuesCount() > 0;
    }

    /**
     * @throws OdaException
     */
    private void validateParameterValues() 
        throws OdaException
    {
        int paramValuesCount = getParameterValuesCount();
        int paramVariablesCount = getParametersCountInQuery( false );
        // The cached values are usable only when their count equals every '?' in the statement,
        // filter spec variables included. For example, 3 cached values against 4 markers fail.
        if( paramValuesCount != paramVariablesCount )
            throw new OdaException( 
                Messages.bind( Messages.querySpec_INVALID_CACHED_PARAM_VALUES, 
                               paramValuesCount, paramVariablesCount ));
    }
    
    public int getParameterValuesCount() 
    {
        return m_paramValues == null ? 0 : m_paramValues.getVariablesCount();
    }

    private ParameterValues getParameterValues()
    {
        if( m_paramValues == null )
        {
            m_paramValues = new ParameterValues();
        }
        return m_paramValues;
    }
    
    /**
     * Returns the specified cached parameter value if a valid paramId is specified.
     * @param paramId
     * @return  may be a <code>SimpleValueExpression</code> value
     */
    public Object getParameterVariableValue( int paramId )
    {
        // Callers pass a one-based parameter id, as in JDBC, while the cache is zero-based, so id
        // 1 reads element 0.
        return getParameterValues().getVariableValue( paramId - 1 );
    }

    /**
     * @param querySpec
     */
    public void prepareParameterValues( QuerySpecification querySpec )
        throws OdaException 
    {
        // Old values are cleared first, so an empty or null spec leaves no stale values from an
        // earlier call.
        resetParameterValues();

        if( querySpec == null || querySpec.getParameterValues().isEmpty() )
            return;

        // Filter spec variables carry their own cached values, so they are left out here. Only the
        // query's own '?' markers must match the spec's value count.
        int querySQLParamCount = getParametersCountInQuery( true );  // excluding filterSpec variable sql params
        if( querySQLParamCount == 0 )
            return;  // no query parameters to cache values for

        int paramValuesCount = querySpec.getParameterValues().size();
        // A count mismatch is rejected rather than partly filled, so each cached value keeps a
        // one-to-one position with its '?' marker.
        if( querySQLParamCount != paramValuesCount )
            // the query spec's parameter values must match the query's parameters
            throw new OdaException( Messages.bind( 
                Messages.querySpec_INVALID_SPEC_PARAM_COUNT, 
                paramValuesCount, querySQLParamCount ));

        // parameters outside the WHERE clause are join variables and come first
        final int joinSQLParamCount = querySQLParamCount - getParametersCountInWhereClause( true );
        m_paramValues = new ParameterValues();
        // The query spec's parameter values are one-based, so both loops start at 1 and end at
        // querySQLParamCount inclusive.
        for( int i = 1; i <= joinSQLParamCount; i++ )
            m_paramValues.addJoinVariableValue( querySpec.getParameterValue( i ));
        for( int i = joinSQLParamCount+1; i <= querySQLParamCount; i++ )
            m_paramValues.addWhereVariableValue( querySpec.getParameterValue( i ));
    }

    /**
     * @return
     * @see QueryModel#getFilterSpecVariableValue(int)
     */
    public int getFilterSpecVariableCount()
    {
        return m_filterVariables == null ? 0 : m_filterVariables.getVariableCount();
    }
    
    /**
     * For variable values of the most recently added filter spec only.
     * @param index         a zero-based index to the list of filter spec variable values
     * @return
     * @see #getParameterValuesCount()
     * @see #getParameterVariableValue(int)
     */
    public Object getFilterSpecVariableValue( int index )
    {
        // With no filter variables, null is returned without creating the holder.
        return ( getFilterSpecVariableCount() == 0 ) ? null 
                                : getFilterSpecVariables().getVariableValue( index );
    }
    
    private FilterSpecVariables getFilterSpecVariables()
    {
        if( m_filterVariables == null )
        {
            m_filterVariables = new FilterSpecVariables();
        }
        return m_filterVariables;
    }
    
    public class FilterSpecVariables 
    {
        private List<Object> m_variableValues;
        
        /**
         * The list is cleared in place, so a list already returned by getVariableValues is emptied
         * too.
         */
        private void reset() 
        {
            if( m_variableValues != null )
                m_variableValues.clear();
        }
        
        /**
         * @return gets access to the collection of filter specification variable values for writing
         */
        List<Object> getVariableValues()
        {
            if( m_variableValues == null )
                m_variableValues = new ArrayList<Object>( 2 );
            return m_variableValues;
        }

        private void addVariableValue( Object value )
        {
            getVariableValues().add( value );
        }

        /**
         * @return the count of filter specification variable values
         */
        private int getVariableCount()
        {
            return m_variableValues == null ? 0 : m_variableValues.size();
        }
        
        /**
         * @param index                 zero-based index in the array of variable values
         * @return                      returns the specified filter spec variable value
         *                              at the indexed position
         */
        private Object getVariableValue( int index )
        {
            // Out-of-range indexes return null rather than throwing, including any index when no
            // values exist.
            if( index < 0 || index >= getVariableCount() )
                return null;
            return getVariableValues().get( index );
        }
    }
}
