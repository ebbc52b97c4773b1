package com.obvivio.data.oda.jdbc.sqm.internal.spec.impl;

import com.obvivio.data.oda.jdbc.sqm.nls.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.spec.ExpressionVariable;
import org.eclipse.datatools.connectivity.oda.spec.result.AggregateExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.ColumnIdentifier;
import org.eclipse.datatools.connectivity.oda.spec.result.CustomAggregate;
import org.eclipse.datatools.connectivity.oda.spec.result.ResultProjection;
import org.eclipse.datatools.connectivity.oda.spec.util.ValidatorUtil;
import org.eclipse.datatools.modelbase.sql.query.GroupingExpression;
import org.eclipse.datatools.modelbase.sql.query.QueryCombined;
import org.eclipse.datatools.modelbase.sql.query.QueryExpressionBody;
import org.eclipse.datatools.modelbase.sql.query.QueryExpressionRoot;
import org.eclipse.datatools.modelbase.sql.query.QueryNested;
import org.eclipse.datatools.modelbase.sql.query.QuerySelect;
import org.eclipse.datatools.modelbase.sql.query.QuerySelectStatement;
import org.eclipse.datatools.modelbase.sql.query.QueryValueExpression;
import org.eclipse.datatools.modelbase.sql.query.ResultColumn;
import org.eclipse.datatools.modelbase.sql.query.SQLQueryModelFactory;
import org.eclipse.datatools.modelbase.sql.query.TableCorrelation;
import org.eclipse.datatools.modelbase.sql.query.TableExpression;
import org.eclipse.datatools.modelbase.sql.query.TableJoined;
import org.eclipse.datatools.modelbase.sql.query.ValueExpressionColumn;
import org.eclipse.datatools.modelbase.sql.query.ValueExpressionFunction;
import org.eclipse.datatools.modelbase.sql.query.helper.JoinHelper;
import org.eclipse.datatools.modelbase.sql.query.helper.StatementHelper;
import org.eclipse.datatools.modelbase.sql.query.helper.TableHelper;
import org.eclipse.datatools.sqltools.parsers.sql.query.SQLQueryParserFactory;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Internal class providing the helper methods for implementing a
 * ResultSpecification for a query expression model.
 */
public class ResultSpecHelper
{

	private static String sm_className = ResultSpecHelper.class.getName();

	/**
	 * Takes as input the given ResultProjection's definition of aggregates, and
	 * projects their output in the query model.
	 * 
	 * @param resultProj
	 *            Optional; contains the aggregated columns to project.
	 * @param queryModel
	 *            The QueryModel providing the model context for this operation.
	 */
	static void projectAggregates( ResultProjection resultProj,
			QueryModel queryModel ) throws OdaException
	{
		if ( resultProj == null
				|| resultProj.getAggregatedColumns( ).isEmpty( ) )
			return; // nothing to project

		// Aggregation is rejected when the query already has a GROUP BY, because the grouping
		// built below would conflict with it.
		validateQueryForAggregation( resultProj, queryModel ); // throws

		// ensure all columns to aggregate match a result column
		List<ResultColumn> resultColumns = expandResultColumnsForProjection( queryModel );

		// the aggregate expressions to be injected into the query
		Map<ResultColumn, QueryValueExpression> aggregateResultColumns;
		Map<ColumnIdentifier, AggregateExpression> aggregateMap = resultProj.getAggregatedColumns( );
		aggregateResultColumns = new LinkedHashMap<ResultColumn, QueryValueExpression>( aggregateMap.size( ) );

		// determine the aggregates to inject for the result column(s)
		for ( ColumnIdentifier targetColumnId : aggregateMap.keySet( ) )
		{
			if ( !queryModel.isValidResultColumnNumber( targetColumnId ) )
				throw new OdaException(
						Messages.bind( Messages.querySpec_INVALID_COLUMN_IDENTIFIER,
								targetColumnId ) );

			// note that targetColumn includes all duplicate-named columns
			List<ResultColumn> targetColumns = findEffectiveResultColumns( targetColumnId,
					queryModel );

			if ( targetColumns.isEmpty( ) )
				throw new OdaException(
						Messages.bind( Messages.querySpec_INVALID_COLUMN_IDENTIFIER,
								targetColumnId ) );

			AggregateExpression aggrExpr = aggregateMap.get( targetColumnId );
			if ( aggrExpr == null )
				throw new OdaException( Messages.bind( Messages.querySpec_PROJ_AGGR_EXPR_NOT_FOUND,
						targetColumnId ) );

			// replicate the parsed aggregate expression to each of the
			// result column(s)
			for ( ResultColumn aTargetColumn : targetColumns )
			{
				// parse and set each expression in its own object instance
				QueryValueExpression aggrValueExpr = queryModel.parseAggregateExpression( aggrExpr );
				// remember the aggregate expression to be injected
				aggregateResultColumns.put( aTargetColumn, aggrValueExpr );
			}
		}

		// calculate the new grouping columns, based on the given aggregate
		// columns
		List<ResultColumn> groupColumns = new ArrayList<ResultColumn>( resultColumns.size( ) );

		// inject the aggregates into the queryModel.
		// since we are iterating the original result columns,
		// the order of the results in aggregateResultColumns will be maintained
		for ( int i = 0; i < resultColumns.size( ); i++ )
		{
			ResultColumn resultColumn = resultColumns.get( i );
			QueryValueExpression newAggrValueExpr = aggregateResultColumns.get( resultColumn );
			if ( newAggrValueExpr != null )
			{
				replaceColumnValueExpr( resultColumn, newAggrValueExpr );
			}
			else if ( !queryModel.isTargetHiddenColumn( resultColumn ) )
				groupColumns.add( resultColumn );
		}

		// establish the query grouping expression(s)
		addGroupingExpressions( queryModel, groupColumns );
	}

	private static List<GroupingExpression> getQueryGroupByClause(
		QueryModel queryModel )
	{
		QuerySelect querySelect = queryModel.getQuerySelect( );
		return ( querySelect != null ) ? querySelect.getGroupByClause( )
				: Collections.<GroupingExpression> emptyList( );
	}
	
	static boolean hasQueryGroupByClause( QueryModel queryModel )
	{
		return !getQueryGroupByClause( queryModel ).isEmpty( );
	}
	
	private static void addGroupingExpressions(QueryModel queryModel, List<ResultColumn> groupColumns ) 
	{
		List<ResultColumn> adjustedGroupColumns = adjustGroupingSequence( queryModel, groupColumns );
		for( ResultColumn groupedResultColumn : adjustedGroupColumns )
			addGroupingExpression( queryModel, groupedResultColumn );
	}

	private static void addGroupingExpression( QueryModel queryModel,
			ResultColumn resultColumn )
	{
		// When the query has no QuerySelect, the returned list is an immutable empty list and add
		// throws. Callers reach this only after the query has been expanded into a select.
		getQueryGroupByClause( queryModel ).add( createGroupingExpression( resultColumn ) );
	}

	private static List<ResultColumn> adjustGroupingSequence(
			QueryModel queryModel, List<ResultColumn> groupColumns )
	{
		// Grouping columns that are also sort columns are moved to the front, in sort order, and
		// the remaining ones keep their original order. For example, with groups [A, B, C] and
		// sort [C], the result is [C, A, B].
		List<ResultColumn> sortedGroupColumns = SortSpecHelper.getSortedResultColumns( groupColumns, queryModel );
		if( sortedGroupColumns.isEmpty() )
			return groupColumns;	// nothing more to do
		
		// inject sort columns first in grouping clause
		List<ResultColumn> adjustedGroupColumns = new ArrayList<ResultColumn>( groupColumns.size() );
		for( ResultColumn sortColumn : sortedGroupColumns )
		{
			adjustedGroupColumns.add( sortColumn );
			// This removes the sort columns from the caller's list. After the clear() below that
			// list is empty, so callers must use the returned list.
			groupColumns.remove( sortColumn );
		}
		adjustedGroupColumns.addAll( groupColumns );
		groupColumns.clear();

		return adjustedGroupColumns;
	}

	/**
	 * Implementation for auto-grouping for additional columns not part of the
	 * select-clause.
	 * 
	 * @param queryModel
	 * @param additionalColumnMap
	 * @throws OdaException
	 */
	static void projectAdditionalColumns( QueryModel queryModel,
			Map<ColumnIdentifier, ExpressionVariable> additionalColumnMap )
			throws OdaException
	{
		if ( additionalColumnMap.isEmpty( ) )
			return; // nothing more to do

		// ensure query select clause is first expanded, with the appropriate
		// grouping clause is established when needed
		expandResultColumnsForProjection( queryModel );

		// add each column to the select clause
		Iterator<Map.Entry<ColumnIdentifier, ExpressionVariable>> iter = additionalColumnMap.entrySet( )
				.iterator( );
		while ( iter.hasNext( ) )
		{
			Map.Entry<ColumnIdentifier, ExpressionVariable> addedColumnEntry = iter.next( );
			ExpressionVariable exprVar = addedColumnEntry.getValue( );
			QueryValueExpression columnExpr = QueryExprHelper.createValueExpression( exprVar,
					queryModel );
			if ( columnExpr == null )
			{
				throw new OdaException( Messages.bind( Messages.querySpec_INVALID_COLUMN_VARIABLE,
						exprVar.getIdentifier( ),
						addedColumnEntry.getKey( ) ) );
			}

			// The given column name becomes the output alias, so later lookups by that identifier
			// match this new column.
			ResultColumn newResultColumn = getParserFactory( ).createResultColumn( columnExpr,
					null );
			newResultColumn.setName( addedColumnEntry.getKey( )
					.getNameExpression( ) );
			getQuerySelectClause( queryModel ).add( newResultColumn );

			// A new column is grouped only when the query already groups and the column has no
			// summary function, including nested ones. Otherwise it would make the GROUP BY
			// invalid.
			if ( hasQueryGroupByClause( queryModel ) )
			{
				if ( !QueryExprHelper.hasSummaryFunction( columnExpr ) ) // may be
																	// nested
					addGroupingExpression( queryModel, newResultColumn );
			}
		}
	}

	/**
	 * Returns a set of result columns that are flagged as hidden.
	 * 
	 * @param queryModel
	 * @param hiddenColumnIds
	 * @return A set of result columns that are flagged as hidden.
	 */
	static Set<ResultColumn> prepareHiddenColumns( QueryModel queryModel,
			List<ColumnIdentifier> hiddenColumnIds ) throws OdaException
	{
		final String methodName = "prepareHiddenColumns"; //$NON-NLS-1$

		// Null, not an empty set, means there are no hidden columns. Callers must handle null.
		if ( hiddenColumnIds.isEmpty( ) )
			return null; // nothing more to do

		// ensure query select clause is first expanded, with the appropriate
		// grouping clause is established when needed
		List<ResultColumn> resultSetColumns = expandResultColumnsForProjection( queryModel );
		if ( resultSetColumns.isEmpty( ) )
			return null; // nothing more to do

		Set<ResultColumn> allTargetHiddenColumns = new HashSet<ResultColumn>( resultSetColumns.size( ) );

		// flag each hidden result column in the select clause
		for ( ColumnIdentifier hiddenColumnId : hiddenColumnIds )
		{
			// may produce some exception:
			QueryExprHelper.resolveColumnName( hiddenColumnId, queryModel );

			List<ResultColumn> targetHiddenColumns = findEffectiveResultColumns( hiddenColumnId,
					queryModel );
			// A column that cannot be found is logged and skipped rather than failing the whole
			// projection.
			if ( !targetHiddenColumns.isEmpty( ) ) // column is found to be hidden;
									// can include duplicate name columns
				allTargetHiddenColumns.addAll( targetHiddenColumns );
			else
				// fail to find result column
				QueryModel.getLogger( ).logp( Level.WARNING,
						sm_className,
						methodName,
						Messages.querySpec_INVALID_COLUMN_IDENTIFIER,
						hiddenColumnId );
		}

		if ( allTargetHiddenColumns.isEmpty( ) )
			return null; // query has no specified hidden column

		return allTargetHiddenColumns;
	}

	static List<ResultColumn> findResultColumnsFromSelectClause(
			ColumnIdentifier columnIdentifier, QueryModel queryModel )
	{
		List<ResultColumn> resultColumns = null;
		if ( columnIdentifier.isIdentifiedByNumber( ) )
			// use the untrimmed columns to find requested column
			resultColumns = queryModel.getCombinedResultColumns( )
					.isEmpty( ) ? queryModel.getOriginalResultColumns( )
					: queryModel.getCombinedResultColumns( );
		else
			// find the requested column with name
			resultColumns = getEffectiveResultColumns( queryModel );

		return findResultColumns( columnIdentifier, resultColumns, true );
	}

	static List<ResultColumn> findEffectiveResultColumns(
			ColumnIdentifier columnIdentifier, QueryModel queryModel )
	{
		List<ResultColumn> matchingColumns = findResultColumnsFromSelectClause( columnIdentifier,
				queryModel );

		// A column found by its number comes from the select clause, the combined result columns
		// when there are any, not from the effective columns that name lookups use. It is only
		// returned as is when it is also an effective column. Otherwise it is replaced by an
		// effective column with an equivalent column reference, or no match is returned.
		if ( columnIdentifier.isIdentifiedByNumber( ) && !matchingColumns.isEmpty( ) )
		{
			// need to reconcile the effective columns being returned as query
			// result
			ResultColumn foundOrdinalColumn = matchingColumns.get( 0 );
			List<ResultColumn> effectiveColumns = getEffectiveResultColumns( queryModel );
			if ( effectiveColumns.contains( foundOrdinalColumn ) )
				return matchingColumns;

			// may return an effective result column if it is equivalent to the
			// one found by its number
			if ( foundOrdinalColumn.getValueExpr( ) == null )
				return Collections.emptyList( ); // hope this can never happen

			// A non-column expression cannot be matched by reference equivalence, so the column
			// found by its ordinal is returned unchanged.
			if ( !( foundOrdinalColumn.getValueExpr( ) instanceof ValueExpressionColumn ) )
				return matchingColumns;

			ValueExpressionColumn foundOrdinalColumnExpr = (ValueExpressionColumn) foundOrdinalColumn.getValueExpr( );
			for ( ResultColumn effectiveColumn : effectiveColumns )
			{
				if ( effectiveColumn.getValueExpr( ) instanceof ValueExpressionColumn )
				{
					if ( QueryExprHelper.isEquivalentColumnReference( foundOrdinalColumnExpr,
							(ValueExpressionColumn) effectiveColumn.getValueExpr( ) ) )
					{
						// Putting the equivalent effective column into slot 0 makes later identity
						// lookups, such as the aggregate map keyed by result column, find the
						// column that is actually projected.
						matchingColumns.set( 0, effectiveColumn );
						return matchingColumns;
					}
				}
			}
			return Collections.emptyList( ); // this line rarely needs to run
		}
		return matchingColumns;
	}

	private static List<ResultColumn> findResultColumns(
			ColumnIdentifier columnIdentifier,
			List<ResultColumn> fromColumnList, boolean ignoreTableRef )
	{
		List<ResultColumn> matchingColumns = new ArrayList<ResultColumn>( 2 );
		// may find duplicate-named columns of un-equivalent expressions

		if ( columnIdentifier.isIdentifiedByNumber( ) )
		{
			ResultColumn foundColumn = getResultColumnByOrdinal( columnIdentifier.getNumber( ),
					fromColumnList );
			if ( foundColumn == null )
				return matchingColumns; // not found

			// When a name is given along with the number, the column at that position must also
			// match the name. Otherwise nothing is returned.
			if ( columnIdentifier.hasNameExpression( ) )
			{
				// double-check to ensure output name matches
				if ( !matchesColumnByNameOrAlias( foundColumn,
						columnIdentifier.getNameExpression( ),
						true ) )
					foundColumn = null;
			}
			if ( foundColumn != null )
				matchingColumns.add( foundColumn );

			return matchingColumns; // return 1 column, or empty
		}

		// match the identifier by name and any explicit table/schema ref
		String columnIdentifierExpr = columnIdentifier.getNameExpression( ); // may
																	// include
																	// prefix
																	// table/
																	// schema
																	// ref

		for ( ResultColumn aColumn : fromColumnList )
		{
			if ( matchesColumnByNameOrAlias( aColumn,
					columnIdentifierExpr,
					ignoreTableRef ) )
				matchingColumns.add( aColumn );
		}

		return matchingColumns;
	}

	private static boolean matchesColumnByNameOrAlias(
			ResultColumn resultColumn, String columnNameOrAlias,
			boolean ignoreTableRef )
	{
		Identifier nameHelper = new Identifier( columnNameOrAlias );

		// check output name of the result column
		String resultColumnAlias = resultColumn.getName( );
		// A matching output alias is enough. If the alias does not match, the underlying column
		// name may still match below.
		if ( resultColumnAlias != null )
		{
			if ( QueryExprHelper.equalSQLIdentifiers( resultColumnAlias,
					nameHelper.getBaseIdentifier( ),
					null ) )
				return true; // name matches ok
			// may also match against the column in following step
		}

		// no result output name; check the column expression and its alias
		if ( !( resultColumn.getValueExpr( ) instanceof ValueExpressionColumn ) )
			return false; // only supports one-to-one column matching

		ValueExpressionColumn resultColExpr = (ValueExpressionColumn) resultColumn.getValueExpr( );
		String resultColName = resultColExpr.getName( );

		if ( nameHelper.isNonQualified( ) )
		{
			// only need to match the column name
			if ( ( ignoreTableRef ||
			// ambiguous columns must be explicitly qualified
					!StatementHelper.isColumnNameAmbiguous( resultColExpr ) ) )
			{
				if ( QueryExprHelper.equalSQLIdentifiers( resultColName,
						columnNameOrAlias,
						null ) )
					return true;
			}
		}
		else
		{
			TableExpression tableExpr = QueryExprHelper.getTableExpression( resultColExpr );
			if ( tableExpr == null )
			{
				// not ok; may happen for outer reference column
			}
			else
			{
				if ( QueryExprHelper.equalSQLIdentifiers( resultColName,
						nameHelper.getBaseIdentifier( ),
						null ) )
				{
					// check match of table name and optional schema name
					String tableName = TableHelper.getExposedTableName( tableExpr );
					if ( QueryExprHelper.equalSQLIdentifiers( tableName,
							nameHelper.getQualifiedName( ),
							null ) )
					{
						String schemaName = nameHelper.getSchemaName( );
						// A qualified name with no schema part matches on table and column alone.
						if ( schemaName == null )
							return true;

						String tableExprSchemaName = TableHelper.getSchemaNameForTableExpression( tableExpr );
						if ( QueryExprHelper.equalSQLIdentifiers( tableExprSchemaName,
								schemaName,
								null ) )
							return true;
					}
				}
			}
		}

		return false; // does not match
	}

	private static GroupingExpression createGroupingExpression(
			ResultColumn groupColumn )
	{
		// use a copy of the result column's expression, so that the grouping
		// clause does not share the same expression object
		QueryValueExpression groupColumnExpr = groupColumn.getValueExpr( );
		// The grouping clause gets its own copy of the expression. A model object can have only
		// one container, so sharing it would detach it from the select clause.
		QueryValueExpression newValExpr = QueryExprHelper.copyQueryExpression( groupColumnExpr );

		GroupingExpression groupExpr = getModelFactory( ).createGroupingExpression( );
		groupExpr.setValueExpr( newValExpr );
		return groupExpr;
	}

	/**
	 * @param aggrExpr
	 * @param queryModel
	 * @return a new ValueExpressionFunction object that encapsulates the
	 *         aggregate function's definition
	 */
	static ValueExpressionFunction createValueExpressionFunction(
			AggregateExpression aggrExpr, QueryModel queryModel )
			throws OdaException
	{
		// function name
		String aggrFuncName;
		if ( aggrExpr instanceof CustomAggregate )
			aggrFuncName = ( (CustomAggregate) aggrExpr ).getId( );
		else
			aggrFuncName = aggrExpr.getName( );
		// The function name comes from the custom aggregate id, else the aggregate's name, and
		// finally toString.
		if ( aggrFuncName == null )
			aggrFuncName = aggrExpr.toString( );

		// determine count(*) case
		boolean isCountAllRows = false;
		if ( QueryModel.isCountAggregateExpression( aggrFuncName ) )
		{
			// handle count-all case
			// is count(*) when query aggregate def specifies no input variable
			// and no options for duplicate/null exclusion
			if ( !aggrExpr.ignoresNullValues( )
					&& !aggrExpr.ignoresDuplicateValues( ) )
				isCountAllRows = true;
		}

		// prepare function's arguments list
		List<QueryValueExpression> funcArgList = null;
		if ( !isCountAllRows )
		{
			List<ExpressionVariable> exprVarList = aggrExpr.getVariables( );

			funcArgList = new ArrayList<QueryValueExpression>( exprVarList.size( ) );
			for ( ExpressionVariable exprVar : exprVarList )
			{
				QueryValueExpression argumentExpr = QueryExprHelper.createValueExpression( exprVar,
						queryModel );
				if ( argumentExpr == null )
					throw new OdaException( Messages.bind( Messages.querySpec_INVALID_AGGR_VARIABLE,
							exprVar,
							aggrExpr.getName( ) ) );
				funcArgList.add( argumentExpr );
			}
		}

		// create the function and its definition
		ValueExpressionFunction aggrExprFunction = QueryExprHelper.createValueExpressionFunction( aggrFuncName,
				funcArgList,
				queryModel );
		if ( aggrExpr.getAlias( ) != null )
			aggrExprFunction.setLabel( aggrExpr.getAlias( ) );

		// set all distinct or not
		if ( !isCountAllRows && !aggrExpr.getVariables( ).isEmpty( ) )
			aggrExprFunction.setDistinct( aggrExpr.ignoresDuplicateValues( ) );
		else
			aggrExprFunction.setDistinct( false );

		return aggrExprFunction;
	}

	private static void replaceColumnValueExpr( ResultColumn targetColumn,
			QueryValueExpression newValExpr )
	{
		// A label from the aggregate expression takes precedence. Otherwise the original column
		// name is kept as an alias, unless it would equal the new function's name, so the output
		// column name stays stable.
		if ( newValExpr.getLabel( ) != null )
		{
			// when aggr expr has a label as part of odaaggr: syntax
			targetColumn.setName( newValExpr.getLabel( ) );
		}
		else if ( targetColumn.getName( ) == null )
		{
			// remember the column alias
			String origExprName = targetColumn.getValueExpr( ).getName( );
			if ( !QueryExprHelper.equalSQLIdentifiers( origExprName,
					newValExpr.getName( ),
					null ) )
				targetColumn.setName( origExprName );
		}

		// The value expression is replaced last, because both branches above read the old or new
		// expression's names.
		targetColumn.setValueExpr( newValExpr );
	}

	/**
	 * Validates the given spec elements that are relative to the given query
	 * model.
	 */
	static void validateColumnProjection( ResultProjection resultProj,
			QueryModel queryModel ) throws OdaException
	{
		if ( resultProj == null )
			return;

		OdaException rootEx = null;

		// ensure all hidden columns match a result column in query model
		if ( !resultProj.getHiddenResultColumns( ).isEmpty( ) )
		{
			for ( ColumnIdentifier column : resultProj.getHiddenResultColumns( ) )
			{
				// Every invalid hidden column is collected, so a single exception chain reports
				// all of them at once.
				if ( !queryModel.isValidResultColumnNumber( column ) )
					rootEx = ValidatorUtil.addException( rootEx,
							new OdaException( Messages.bind( Messages.querySpec_INVALID_COLUMN_IDENTIFIER,
									column ) ) );
			}
		}

		if ( rootEx != null )
			throw rootEx;
	}

	static void validateQueryForAggregation( ResultProjection resultProj,
			QueryModel queryModel ) throws OdaException
	{
		if ( !resultProj.getAggregatedColumns( ).isEmpty( )
				&& hasQueryGroupByClause( queryModel ) )
		{
			// Grouping SQL is not supported.
			throw ValidatorUtil.newResultProjectionException( Messages.bind( Messages.querySpec_EXISTING_GROUPBY_SQL,
					queryModel.getSQLText( ) ),
					resultProj );
		}
	}

	/**
	 * Gets the effective result columns, which may not be part of the actual
	 * query selected result set. The query does not make any updates to query
	 * result columns, or query select/group/order by clauses.
	 */
	static List<ResultColumn> getEffectiveResultColumns(
			QueryModel queryModel )
	{
		// if these exist, all queryModel copies will contain the same
		List<ResultColumn> resultColList = getResultColumnsOfQueryExpression( queryModel );
		if ( !resultColList.isEmpty( ) )
			return resultColList;

		// no actual query result; generate the effective result columns
		List<ValueExpressionColumn> effectiveResultColumnExprs = getEffectiveResultColumnExpressions( queryModel );

		// make a valid copy before creating temporary result columns
		List<ValueExpressionColumn> resultColumnExprs = copyColumnExprListForProjection( effectiveResultColumnExprs );
		resultColList = new ArrayList<ResultColumn>( resultColumnExprs.size( ) );

		for ( ValueExpressionColumn resultColumnExpr : resultColumnExprs )
		{
			ResultColumn newResultColumn = getParserFactory( ).createResultColumn( resultColumnExpr,
					null );
			resultColList.add( newResultColumn );
		}

		return resultColList;
	}

	/**
	 * Expands any select-list wildcard in the query.
	 * 
	 * @param queryModel
	 *            The queryModel to be expanded.
	 * @return The expanded result columns.
	 */
	private static List<ResultColumn> expandResultColumnsForProjection(
			QueryModel queryModel ) throws OdaException
	{
		List<ResultColumn> resultColList = getResultColumnsOfQueryExpression( queryModel );
		if ( !resultColList.isEmpty( ) )
			return resultColList;

		// no actual query result; generates the effective result columns
		// and explicitly replaces any wildcard '*' select list
		resultColList = getEffectiveResultColumns( queryModel );
		// Expansion writes the effective columns into the select clause, replacing an implicit
		// wildcard. Later calls then take the early return above.
		if ( !resultColList.isEmpty( ) )
			getQuerySelectClause( queryModel ).addAll( resultColList );
		
		return resultColList;
	}

	private static List<ResultColumn> getQuerySelectClause( QueryModel queryModel )
	{
		QuerySelect querySelect = queryModel.getQuerySelect( );
		return ( querySelect != null ) ? querySelect.getSelectClause( )
				: Collections.<ResultColumn> emptyList( );
	}

	/**
	 * Combines result column expressions of the target and source query models.
	 * Will reuse the source query's result column expressions.
	 * @param targetModel The query model to project the additional result columns into its select list.
	 * @param sourceModel The query model whose result columns will be copied.
	 * @param joinTables The table expressions to combine the result columns; specified as List<TableExpression> with 
	 * two elements, tableA and tableB.
	 * @throws OdaException if error in projecting and validating the additional columns.
	 */
	static void combineResultColumns( QueryModel targetModel,
			QueryModel sourceModel, List<TableExpression> joinTables ) throws OdaException
	{
		// ensure both the target and source models' select clause are expanded
		expandResultColumnsForProjection( targetModel );
		List<ResultColumn> sourceResultColumns = expandResultColumnsForProjection( sourceModel );
		
		// for a self-join, no reliable means to establish the table exposure
		// remember assumption: joinA is targetModel's table expr or joinExpr
		// the joinB in the source tbl expr
		if( joinTables.get(0) == joinTables.get(1) )	// self-join
		{
			// try to copy the target model's table alias to any of
			// the source model's result column
			TableExpression targetJoinTable = joinTables.get( 0 ); 
			TableCorrelation targetTblCrrl = targetJoinTable.getTableCorrelation( );
			// In a self-join, source columns whose table has no alias take the target table's
			// alias, so the two sides can be told apart.
			if( targetTblCrrl != null && targetTblCrrl.getName( ) != null )
			{
				for( ResultColumn sourceResultColumn : sourceResultColumns )
				{
					if ( !( sourceResultColumn.getValueExpr( ) instanceof ValueExpressionColumn ) )
						continue; // hope the result column will be named by its expr
					
					TableExpression sourceColTable = ( (ValueExpressionColumn)
							sourceResultColumn.getValueExpr() ).getTableExpr();
					if( canAdoptTargetTableAlias( sourceColTable, targetJoinTable ) )
					{
						TableHelper.setTableAliasInTableExpression( sourceColTable, 
								targetTblCrrl.getName( ) );
					}
				}
			}
		}

		// add the source model's select clause to target model's select clause
		getQuerySelectClause( targetModel ).addAll(	sourceResultColumns );
	}

	private static boolean canAdoptTargetTableAlias ( TableExpression sourceColTable, TableExpression targetJoinTable )
	{
		// An alias is adopted only when the source table has none. The target must also not sit in
		// a join that already exposes a table with the same name as the source table, because
		// reusing that name would be ambiguous.
		if( sourceColTable != null && sourceColTable.getTableCorrelation() == null )
		{
			// okay to adopt a new alias if the column's source table is not yet an alias
			// for multiple table or an outer joined table
			if( targetJoinTable.eContainer() instanceof QuerySelect )	// a joined table is a direct select table ref
				return true; // ok

			// check table name in the join expression
			if( targetJoinTable.eContainer() instanceof TableJoined ) // can't continue with check, if null
			{
				List tableExprsInJoin = JoinHelper.getTablesInJoin( (TableJoined)
						targetJoinTable.eContainer() );

				// check if any of the join since it is already ambiguous
				String sourceTableName = sourceColTable.getName();
				// Each table in the join is compared by its exposed name against the source
				// table's name. Any match means adopting the alias is unsafe.
				for( TableExpression targetTableExpr: (List<TableExpression>) tableExprsInJoin )
				{
					if( TableHelper.getExposedTableName( targetTableExpr )
									.equals( sourceTableName ) )
					{
						// the presence of a joined table having the same name
						// such adoption can create a problem
						return false;
					}
				}
			}
			return true;
		}
		return false ; // cannot use an extra alias if it is already existing
	}

	static int getEffectiveResultColumnsCount( QueryModel queryModel )
			throws OdaException
	{
		// if these exist, all queryModel copies will contain the same
		List<ResultColumn> resultColList = getResultColumnsOfQueryExpression( queryModel );
		if ( !resultColList.isEmpty( ) )
			return resultColList.size( );

		// no actual query result; generate the effective result columns
		List<ValueExpressionColumn> effectiveResultColumns = getEffectiveResultColumnExpressions( queryModel );
		return effectiveResultColumns.size( );
	}

	/**
	 * Gets the effective result column expressions, which are part of the
	 * query's select statement.
	 * @param queryModel
	 * @return
	 */
	private static List<ValueExpressionColumn> getEffectiveResultColumnExpressions(
			QueryModel queryModel )
	{
		QuerySelectStatement selectStmt = queryModel.getQuerySelectStatement( );
		return getEffectiveResultColumnExpressions( selectStmt );
	}

	/**
	 * Gets the effective result column expressions, which are part of the
	 * query's select statement.
	 * @param selectStmt
	 * @return
	 */
	private static List<ValueExpressionColumn> getEffectiveResultColumnExpressions(
			QuerySelectStatement selectStmt )
	{
		List columnList = StatementHelper.getEffectiveResultColumns( selectStmt );

		// typically all are column expressions
		Iterator iter = columnList.iterator( );
		while ( iter.hasNext( ) )
		{
			// Every effective result column must be a ValueExpressionColumn. Any other kind throws
			// instead of being returned.
			if ( !( iter.next( ) instanceof ValueExpressionColumn ) )
			{
				// just in case some is not
				throw new IllegalStateException( "getEffectiveResultColumns( QuerySelectStatement )" ); //$NON-NLS-1$
			}
		}

		// the wildcard * (star) can be:
		// (i) return a legit column list, or
		// (ii) returned as an invalid column, such as for a "select *" {oda data source/ query name}
		// must not return the '*' as a column expression
		return columnList;
	}

	/**
	 * Makes a valid copy of the given list of column expressions, which are
	 * immediate children of a query select-clause.
	 * 
	 * @param origColExprList
	 *            The original list of column expressions.
	 * @return The copy of column expressions.
	 */
	private static List<ValueExpressionColumn> copyColumnExprListForProjection(
			List<ValueExpressionColumn> origColExprList )
	{
		if ( origColExprList == null )
			return new ArrayList<ValueExpressionColumn>( 0 );

		List<ValueExpressionColumn> result = new ArrayList<ValueExpressionColumn>( origColExprList.size( ) );
		for ( ValueExpressionColumn original : origColExprList )
		{
			ValueExpressionColumn copy = copyColumnExprForProjection( original );
			result.add( copy );
		}

		return result;
	}

	/**
	 * Makes a valid copy of the given column expression, that is an immediate
	 * child of a query select-clause.
	 * 
	 * @param fromColExpr
	 *            The original column expression.
	 * @return The copy of column expression.
	 */
	private static ValueExpressionColumn copyColumnExprForProjection(
			ValueExpressionColumn fromColExpr )
	{
		ValueExpressionColumn copy = EcoreUtil.copy( fromColExpr );

		// ensure the bi-directional relationship of the foreign features
		QueryExprHelper.copyColumnDatabaseTableReference( fromColExpr, copy );

		return copy;
	}

	private static boolean isResultColumn( QuerySelect qSelect,
			ValueExpressionColumn resColExpr )
	{
		boolean retVal = false;
		if ( qSelect != null )
		{
			// get result columns
			List qColList = qSelect.getSelectClause( );

			// compare each value expression with given
			// value expression column.
			if ( qColList != null && !qColList.isEmpty( ) )
			{
				// determine the called column reference's table
				TableExpression resColTableExpr = getTableExprForValueExpressionColumn( resColExpr );
				for ( Iterator cols = qColList.iterator( ); cols.hasNext( ); )
				{
					Object col = cols.next( );
					if ( col instanceof ResultColumn )
					{
						ResultColumn currCol = (ResultColumn) col;
						if ( currCol.getValueExpr( ) instanceof ValueExpressionColumn )
						{
							// should only support the attached column references
							// that have equivalent names, and ignore duplicate-named
							// columns of unequivalent references
							ValueExpressionColumn currColExpr = (ValueExpressionColumn) currCol.getValueExpr( );
							TableExpression currColTableExpr = getTableExprForValueExpressionColumn( currColExpr );
							// names compared irrespective of case
							if ((resColTableExpr == currColTableExpr )
									&& ( currColExpr.getName( ).equalsIgnoreCase( resColExpr.getName( ) ) ) )
							{
								retVal = true;
							}
						}
						else
						{
							if ( currCol.getValueExpr( ) == resColExpr )
							{
								retVal = true;
							}
						}
					}
				}// end for
			} // end if
		}

		return retVal;
	}

	private static TableExpression getTableExprForValueExpressionColumn(
			ValueExpressionColumn colValExp )
	{
		TableExpression retTableExpr = null;

		// initialize based on parent table expression
		retTableExpr = colValExp.getParentTableExpr( );
		// The parent table expression is preferred, and the column's own table expression is the
		// fallback.
		if ( retTableExpr == null )
		{
			// if the retTableExpr turns out to be null, try
			// colValExp.getTableExpr() method.
			retTableExpr = colValExp.getTableExpr( );
		}
		return retTableExpr;
	}

	private static List<ResultColumn> getResultColumnsOfQueryExpression(
			QueryModel queryModel )
	{
		QuerySelectStatement selectStmt = queryModel.getQuerySelectStatement( );
		// A missing query expression is turned into an empty list, so callers see it the same way
		// as a query with no explicit columns.
		try
		{
			return getResultColumnsOfQueryExpression( selectStmt );
		}
		catch ( OdaException ex )
		{
			return Collections.emptyList( );
		}
	}

	private static List<ResultColumn> getResultColumnsOfQueryExpression(
			QuerySelectStatement stmt ) throws OdaException
	{
		QueryExpressionRoot qRoot = stmt.getQueryExpr( );
		if ( qRoot == null )
			throw new OdaException( Messages.queryModel_INVALID_SELECT_QUERY_STATE );

		// Note FIXME: this method is only intended for simple query statement
		// with QuerySelect structure
		// otherwise, should query throw UnsupportedOperationException.
		// Callers should handle it accordingly.
		return getResultColumnsOfQueryExpression( qRoot.getQuery( ) );
	}

	/**
	 * Gets the result columns from a query expression.
	 * 
	 * @param queryExpr
	 * @return The result columns found in the given query expression body.
	 * @throws UnsupportedOperationException
	 *             if the query expression class is not supported by this
	 *             implementation.
	 */
	private static List<ResultColumn> getResultColumnsOfQueryExpression(
			QueryExpressionBody queryExpr )
	{
		try
		{
			if ( queryExpr instanceof QuerySelect )
				return TableHelper.getResultColumnsOfQueryExpression( queryExpr );

			return getResultColumnsOfComplexQueryExpr( queryExpr );
		}
		catch ( UnsupportedOperationException ex )
		{
			throw new UnsupportedOperationException( ResultSpecHelper.class.getName( )
					+ "#getResultColumnsOfQueryExpression(QueryExpressionBody)" //$NON-NLS-1$
					+ " does not support query type " //$NON-NLS-1$
					+ queryExpr.getClass( ).getName( ) );
		}
	}

	/*
	 * Recursively returns the result columns of the first query embedded inside
	 * the given query-expression, whether it is a combined query or a nested
	 * query.
	 */
	private static List<ResultColumn> getResultColumnsOfComplexQueryExpr(
			QueryExpressionBody queryExpr )
	{
		List<ResultColumn> resultColList = new ArrayList<ResultColumn>( );

		// A null body leaves the list empty. For a combined query only the left query is used,
		// since it defines the result column shape.
		if ( queryExpr == null )
			; // leaves empty result list
		else if ( queryExpr instanceof QueryCombined )
		{
			resultColList.addAll( getResultColumnsOfQueryExpression( ( (QueryCombined) queryExpr ).getLeftQuery( ) ) );
		}
		else if ( queryExpr instanceof QueryNested )
		{
			resultColList.addAll( getResultColumnsOfQueryExpression( ( (QueryNested) queryExpr ).getNestedQuery( ) ) );
		}
		else
		{
			// Any other body type is reported by the caller, which rethrows with the class name
			// included.
			throw new UnsupportedOperationException( );
		}
		return resultColList;
	}

	private static ResultColumn getResultColumnByOrdinal( int ordinal,
			List<ResultColumn> resultColList )
	{
		// Ordinals are 1-based: a list of 3 columns accepts ordinals 1 to 3, and 4 returns null.
		// An ordinal of 0 or below passes this check and makes the get call throw.
		if ( resultColList.isEmpty( ) || ordinal > resultColList.size( ) )
			return null;

		return resultColList.get( ordinal - 1 ); // ordinal
															// number begins
															// with 1
	}

	private static SQLQueryModelFactory getModelFactory( )
	{
		return QueryExprHelper.getModelFactory( );
	}

	private static SQLQueryParserFactory getParserFactory( )
	{
		return QueryExprHelper.getParserFactory( );
	}

}
