package com.obvivio.data.oda.jdbc.sqm.internal.spec.impl;

import com.obvivio.data.oda.jdbc.sqm.nls.Messages;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.spec.ValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.basequery.CombinedQuery;
import org.eclipse.datatools.connectivity.oda.spec.result.FilterExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.AndExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.CustomExpression;
import org.eclipse.datatools.connectivity.oda.spec.util.ValidatorUtil;
import org.eclipse.datatools.modelbase.sql.query.Predicate;
import org.eclipse.datatools.modelbase.sql.query.PredicateBasic;
import org.eclipse.datatools.modelbase.sql.query.QuerySearchCondition;
import org.eclipse.datatools.modelbase.sql.query.QuerySelect;
import org.eclipse.datatools.modelbase.sql.query.QueryStatement;
import org.eclipse.datatools.modelbase.sql.query.QueryValueExpression;
import org.eclipse.datatools.modelbase.sql.query.SearchConditionCombined;
import org.eclipse.datatools.modelbase.sql.query.SearchConditionNested;
import org.eclipse.datatools.modelbase.sql.query.TableCorrelation;
import org.eclipse.datatools.modelbase.sql.query.TableExpression;
import org.eclipse.datatools.modelbase.sql.query.TableJoined;
import org.eclipse.datatools.modelbase.sql.query.TableJoinedOperator;
import org.eclipse.datatools.modelbase.sql.query.TableNested;
import org.eclipse.datatools.modelbase.sql.query.TableReference;
import org.eclipse.datatools.modelbase.sql.query.ValueExpressionColumn;
import org.eclipse.datatools.modelbase.sql.query.helper.JoinHelper;
import org.eclipse.datatools.modelbase.sql.query.helper.TableHelper;
import org.eclipse.datatools.modelbase.sql.query.helper.ValueExpressionHelper;
import org.eclipse.datatools.modelbase.sql.tables.Table;
import org.eclipse.emf.ecore.EObject;

class JoinExprHelper
{
	private static JoinExprHelper sm_factory = new JoinExprHelper( );
	private static final String UNDERSCORE = "_";
	private static final String EMPTY_STRING = "";
	
	static private String sm_className = JoinExprHelper.class.getName( );
	
	/**
	 * Checks if the specified search condition references all 
	 * the joined columns of a joined table in the specified query model.
	 * @param condition		the search condition to check
	 * @param queryStmt		the query statement to get joined tables from
	 * @return				the matching joined table info if found;
	 * 							null if no unique joined table match.
	 */
	static QueryExprHelper.JoinTableReferenceInfo getUniqueJoinedTableReference(
			QuerySearchCondition condition, QueryStatement queryStmt )
	{
		if( condition == null )
			return null;
		Set<TableJoined> joinedTableSet = getTableJoined( queryStmt );
		if( joinedTableSet.isEmpty( ))
			return null;

		List<TableReference> tableRefList = QueryExprHelper.getFromClauseTableReferences( queryStmt );
		
		QueryExprHelper.JoinTableReferenceInfo uniqueJoinTableRef = null;
		int preFilterSpecJoinVariableCount = 0;
		Iterator<TableJoined> iter = joinedTableSet.iterator( );
		while( iter.hasNext( ))
		{
			TableJoined joinedTable = iter.next( );
			
			int joinOperatorType = joinedTable.getJoinOperator( ).getValue( );
			// Any outer join in the from clause makes the whole lookup give up, even if it is not
			// the join the condition references.
			if( joinOperatorType != TableJoinedOperator.DEFAULT_INNER 
			    && joinOperatorType != TableJoinedOperator.EXPLICIT_INNER )
			{
				// only inner joins are supported
				return null;
			}
			
			// The variable count is taken only up to and including the first matching join, giving
			// the number of variables that precede the filter's condition.
			if( uniqueJoinTableRef == null )
			{
				// Before we locate the unique join table reference being referenced 
				// by the filter, assume each join table encountered so far can be a 
				// potential joined table reference that might require re-ordering of 
				// filter variable sequence in its search condition
				preFilterSpecJoinVariableCount += 
					QueryExprHelper.getVariableCountInCondition( joinedTable.getJoinCondition( ) );
			}

			if(  isConditionReferencingJoinedColumns( condition, joinedTable, tableRefList ))
			{
				// A second join whose columns also cover the condition makes the match ambiguous,
				// so no join is returned.
				if( uniqueJoinTableRef != null )
				{
					// the query model contains more than one join reference with the
					// join columns referenced in the filter expression
					return null;
				}
				
				// the condition matches all the join columns in query; matched (first) joined table
				uniqueJoinTableRef = QueryExprHelper.createJoinTableReferenceInfo( joinedTable, preFilterSpecJoinVariableCount );
			}
		}
		
		return uniqueJoinTableRef;
	}

	/**
	 * Checks if the specified condition references all the column references 
	 * of the specified joined table.
	 * @param condition
	 * @param joinedTable
	 * @param tableRefList
	 * @return	true if all joined columns are referenced in the condition;
	 * 			false otherwise.
	 */
	private static boolean isConditionReferencingJoinedColumns( 
									QuerySearchCondition condition,
									TableJoined joinedTable,
									List<TableReference> tableRefList )
	{
		Set<ValueExpressionColumn> joinedColumns = getColumnReferencesInJoinTable( joinedTable );
		if( joinedColumns.isEmpty( ))
			return false;
		
		List<ValueExpressionColumn> conditionColumns = 
				ValueExpressionHelper.getColumnsFromSearchCondition( condition  );
		if( conditionColumns.isEmpty( ))
			return false;

		// make a COPY of the columns to (re)set their table refs, to avoid potential corruption of the
		// passed in filter expression components by the logic of TableHelper.resolveColumnTableReferences()
		List<ValueExpressionColumn> conditionColumnsCopy = new ArrayList<ValueExpressionColumn>( conditionColumns );
		// Table references are resolved on the copied list, but the loop below iterates the
		// original list; both hold the same column objects.
		TableHelper.resolveColumnTableReferences( conditionColumnsCopy, tableRefList );

		// condition is referencing the joined columns if each condition column 
		// belongs to the set of joined columns in the joined table
		Iterator<ValueExpressionColumn> iter = conditionColumns.iterator( );
		while( iter.hasNext( ))
		{
			ValueExpressionColumn conditionColumn = iter.next( );
			
			boolean matchesJoinColumn = false;
			Iterator<ValueExpressionColumn> iterJoinColumns = joinedColumns.iterator( );
			while( iterJoinColumns.hasNext( ))
			{
				ValueExpressionColumn joinColumn = iterJoinColumns.next( );

				if( QueryExprHelper.isEquivalentColumnReference( conditionColumn, joinColumn ))
				{
					matchesJoinColumn = true;
					break;
				}
			}
			
			if( ! matchesJoinColumn )
				return false;
			
			// this condition column matches a join column;
			// continue to check next filter column
		}

		// all filter columns matched a joined column
		return true;
	}

	/**
	 * Returns a list of table columns referenced in the specified joined table.
	 * @param joinedTable
	 * @return	a Set of the ValueExpressionColumns referenced in the table.
	 */
	private static Set<ValueExpressionColumn> getColumnReferencesInJoinTable( TableJoined joinedTable )
	{
		return TableHelper.findColumnReferencesInSearchCondition( joinedTable.getJoinCondition( ));
	}

	private static Set<TableJoined> getTableJoined( QueryStatement queryStmt )
	{
		List<TableReference> tableRefList = QueryExprHelper.getFromClauseTableReferences( queryStmt );
		return getTableJoinedInTableReferenceList( tableRefList );
	}

	private static Set<TableJoined> getTableJoinedInTableReferenceList( List<TableReference> tableRefList )
	{
		if( tableRefList == null || tableRefList.isEmpty( ))
			return Collections.emptySet( );
		
		Set<TableJoined> joinedTableSet = createTableJoinedSet( );
		
		Iterator<TableReference> iter = tableRefList.iterator( );
		while( iter.hasNext( ))
		{
			TableReference tableRef = iter.next( );
			joinedTableSet.addAll( getTableJoinedInTableReference( tableRef ));
		}
		
		return joinedTableSet;
	}
	
	private static Set<TableJoined> getTableJoinedInTableReference( TableReference tableRef )
	{
		Set<TableJoined> joinedTableSet = null;
		if( tableRef instanceof TableJoined )
		{
			TableJoined join = (TableJoined) tableRef;
			joinedTableSet = createTableJoinedSet( );
			
			// Nested joins are collected depth first (left subtree, then right, then the join
			// itself), the order of their conditions in the SQL text, so inner joins always
			// precede the joins that contain them.
			Set<TableJoined> leftJoinTables = getTableJoinedInTableReference( join.getTableRefLeft( ));
			if( ! leftJoinTables.isEmpty( ))
				joinedTableSet.addAll( leftJoinTables );			

			Set<TableJoined> rightJoinTables = getTableJoinedInTableReference( join.getTableRefRight( ));
			if( ! rightJoinTables.isEmpty( ))
				joinedTableSet.addAll( rightJoinTables );

			// add the join itself after its left and right table references
			joinedTableSet.add( join );
		}
		else if( tableRef instanceof TableNested)
		{
			TableNested nest = (TableNested) tableRef;
			Set<TableJoined> nestedJoinTables = getTableJoinedInTableReference( nest.getNestedTableRef( ));
			if( ! nestedJoinTables.isEmpty( ))
			{
				joinedTableSet = createTableJoinedSet( );
				joinedTableSet.addAll( nestedJoinTables );
			}
		}
		
		// Plain tables contribute no joins and return an immutable empty set, which callers only
		// read.
		return (joinedTableSet != null) ? joinedTableSet : Collections.emptySet( ); 
	}
	
    /**
     * Returns a Set class that guarantees the ordering of elements returned by the Iterator
     * @return  an instance of a Set
     */
    private static Set<TableJoined> createTableJoinedSet( )
    {
    	// Insertion order matters: callers count join variables in this iteration order.
    	return new LinkedHashSet<TableJoined>(5);  // initial set size estimate is 5
    }
	
    static QualifiedJoin findJoinTablesAndCondition( QueryModel targetModel, QueryModel rightModel,
    		CombinedQuery.CombinedQueryCondition combinedCondition ) 
    throws OdaException
	{
		FilterExpression joinExpr = combinedCondition.getCombiningExpression( );
		QualifiedJoin qualifiedJoin = findLeftAndRightJoin( targetModel, rightModel, joinExpr, null );
		
		// the qualified join must reference exactly two tables
		List<TableExpression> joinTables = (qualifiedJoin != null) ? qualifiedJoin.getJoinTables( ) : null;
		// Both a null result (an AND with no children) and a list of other than two tables are
		// reported against the whole combining expression.
		if( joinTables == null || joinTables.size( ) != 2 )     
			throw ValidatorUtil.newFilterExprException( 
					Messages.bind(Messages.querySpec_NO_TABLE_REF_FOUND, joinExpr), joinExpr );

		return qualifiedJoin;
	}
	
	/**
	 * Find left and right join column references and join conditions.
	 * @param targetModel
	 * @param rightModel
	 * @param joinExpr
	 * @param combiningQualJoin
	 * @return
	 * @throws OdaException
	 */
	private static QualifiedJoin findLeftAndRightJoin( QueryModel targetModel, QueryModel rightModel, 
			FilterExpression joinExpr, QualifiedJoin combiningQualJoin )
	throws OdaException
	{
		// an AND expression combines the qualified joins of all its children
		if( joinExpr instanceof AndExpression )
		{ 
			FilterExpression[] childExprs = ((AndExpression)joinExpr).getChildren( );
			if( childExprs.length == 0 )
				return null;
			
			if( combiningQualJoin == null )
				combiningQualJoin = createQualifiedJoin(null, null, targetModel, rightModel);
			
			for( int i = 0; i < childExprs.length; i++ )
			{
				try
				{
					QualifiedJoin childQualifiedJoin = 
						findLeftAndRightJoin( targetModel, rightModel, childExprs[i], combiningQualJoin );
					// Each child result is ANDed into the accumulator; a nested AND has already
					// combined its children into the accumulator and returns it, so it is skipped.
					if( childQualifiedJoin != combiningQualJoin )
						combiningQualJoin.combineQualifiedJoin( childQualifiedJoin, true );
				}
				catch( OdaException ex )
				{
					// may throw for one of the children expressions; 
					// convert to include the top level expression in the exception
					throw ValidatorUtil.newFilterExprException( joinExpr, ex );
				}
			}
			
			return combiningQualJoin;
		}
		
		if( joinExpr instanceof CustomExpression )
		{
			// a single join condition
			return findLeftAndRightJoin( targetModel, rightModel,
					(CustomExpression)joinExpr, false);
		}
		
		// Only AND and custom expressions can describe a join; any other filter type is rejected.
		throw new OdaException(
				Messages.bind(Messages.querySpec_UNSUPPORTED_JOIN_TYPE, joinExpr.getName())
				);
	}
	
	/**
	 * Find left and right join column references and join condition.
	 * @param targetModel
	 * @param rightModel
	 * @param customJoinExpr
	 * @param tryUseTargetTableRef
	 * @return
	 */
	private static QualifiedJoin findLeftAndRightJoin( QueryModel targetModel, QueryModel rightModel, 
			CustomExpression customJoinExpr, boolean tryUseTargetTableRef)
	throws OdaException
	{
		// the condition must have two variables, one for each table in query model
		ValueExpression leftJoinExpr = customJoinExpr.getVariable( ).getValueExpression( );
		// A join condition compares exactly one left variable with one argument; any further
		// arguments are ignored.
		assert( customJoinExpr.getArguments( ).valueCount( ) == 1 );
		ValueExpression rightJoinExpr = customJoinExpr.getArguments( ).getValueExpression( 0 );

		// Determine which join expressions is contained by respective target or right model
		QueryValueExpression leftJoinValueExpr;
		boolean isLeftJoinInTargetModel = false;
		QueryValueExpression rightJoinValueExpr = null;
		boolean isRightJoinInTargetModel = false;
		try
		{
			// Map the leftJoinExpr to the model it exists in
			leftJoinValueExpr = targetModel.parse(leftJoinExpr);
			isLeftJoinInTargetModel = true;
		}
		catch( OdaException ex )
		{
			// If the left expression cannot be parsed in the target model it must belong to the
			// right model; a failure here propagates as the method's OdaException.
			leftJoinValueExpr = rightModel.parse(leftJoinExpr);
		}
		
		try
		{
			// Find the other ValueExpression in the other model
			if ( !isLeftJoinInTargetModel )
			{
				rightJoinValueExpr = targetModel.parse(rightJoinExpr);
				isRightJoinInTargetModel = true;
			}
			else
				rightJoinValueExpr = rightModel.parse(rightJoinExpr);
			
			// fall back to the catch block if the target table reference cannot be used
			if ( isRightJoinInTargetModel && tryUseTargetTableRef )
			{
				if ( !canUseTargetTableRef( rightJoinValueExpr ) )
					throw new OdaException( "Triggers processing in the catch block" );
			}
		}
		catch ( OdaException ex )
		{
			// Do we have a self join
			rightJoinValueExpr = isLeftJoinInTargetModel ? targetModel.parse(rightJoinExpr): rightModel.parse(rightJoinExpr);
			if ( isLeftJoinInTargetModel )
				isRightJoinInTargetModel = true;
		}

		if( leftJoinValueExpr == null || rightJoinValueExpr == null )
		{
			// Throw a meaningful expression on the expression that is the source of the error. 
			ValueExpression invalidJoinExpr = ( leftJoinValueExpr == null )? leftJoinExpr: rightJoinExpr;
			throw ValidatorUtil.newValueExprException(
					Messages.bind(Messages.querySpec_NO_JOIN_COLUMN_REF_FOUND, customJoinExpr), 
					invalidJoinExpr );
		}

		if( ! hasCompatibleJoinDataTypes( leftJoinExpr.getOdaDataType( ), rightJoinExpr.getOdaDataType( )) )
		{
        	throw ValidatorUtil.newFilterExprException(
        					Messages.bind(Messages.querySpec_INCOMPATIBLE_JOIN_DATA_TYPES, customJoinExpr), 
        					customJoinExpr );
		}

		QueryValueExpression leftTableValueExpr = leftJoinValueExpr;
		QueryValueExpression rightTableValueExpr = rightJoinValueExpr;
		
		// Reverse the rightModel and targetModel if 
		// the leftJoinExpression belongs to the rightModel
		if( ! isLeftJoinInTargetModel && isRightJoinInTargetModel )
		{
			leftTableValueExpr = rightJoinValueExpr;
			rightTableValueExpr = leftJoinValueExpr;	
		}

		TableExpression leftJoinTable = QueryExprHelper.findDistinctTableReference( leftTableValueExpr );
		TableExpression rightJoinTable = QueryExprHelper.findDistinctTableReference( rightTableValueExpr );
		// Distinct tables are required unless the target table reference is being reused, where
		// both sides may resolve to the same table expression.
		if( leftJoinTable == null || rightJoinTable == null 
			||   (! tryUseTargetTableRef && leftJoinTable == rightJoinTable )  )
		{
			// invalid join table reference in either left or right join value expr
			QueryValueExpression invalidTableValueExpr = 
				( leftJoinTable == null ) ? leftTableValueExpr: rightTableValueExpr;
			
			throw ValidatorUtil.newFilterExprException(
						Messages.bind( Messages.querySpec_NO_DISTINCT_JOIN_TABLE_REF, invalidTableValueExpr ), 
						customJoinExpr );
		}

		// self-join aliases are not set when trying to use the target table reference
		if ( !tryUseTargetTableRef )
			enableSelfJoin( targetModel, leftJoinTable, rightModel, rightJoinTable );
		
		// Create query predicate with the original column expressions
		QueryValueExpression[] leftRightExprs = new QueryValueExpression[2];
		leftRightExprs[0] = leftJoinValueExpr;
		leftRightExprs[1] = rightJoinValueExpr;
		// The custom expression id is expected to hold the numeric comparison operator; a
		// non-numeric id throws NumberFormatException.
		int joinOperator = Integer.valueOf( customJoinExpr.getId( ));
		QuerySearchCondition joinPredicate = 
				FilterSpecHelper.createPredicate( joinOperator, false, leftRightExprs );
		
		List<TableExpression> leftAndRightTables = new ArrayList<TableExpression>( 2 );
		leftAndRightTables.add( 0, leftJoinTable ); 
		leftAndRightTables.add( 1, rightJoinTable );

		return createQualifiedJoin( leftAndRightTables, joinPredicate, targetModel, rightModel );
	}
	
	/**
	 * Enable self-join in all existing combinable source table expressions if necessary, 
	 * by setting a generated unique alias on existing table expression if it is about to pair 
	 * itself with another table expression from same base table.
	 *
	 * @param targetModel		    the modifiable query model the source table expressions exist
	 * @param leftJoinConditionTable
	 * @param rightModel
	 * @param rightJoinConditionTable
	 */
	private static void enableSelfJoin( QueryModel targetModel, 
										TableExpression leftJoinConditionTable,
										QueryModel rightModel, 
										TableExpression rightJoinConditionTable )
	{
		List<TableExpression> targetTableExprs = QueryExprHelper.getTableExpressionsInFromClause( targetModel );
		List<TableExpression> rightTableExprs  = QueryExprHelper.getTableExpressionsInFromClause( rightModel );
		
		List<TableExpression> combinedTableExprs = 
			new ArrayList<TableExpression>( targetTableExprs.size( ) + rightTableExprs.size( ));
		combinedTableExprs.addAll( targetTableExprs );
		combinedTableExprs.addAll( rightTableExprs );

		// compare the right join table expression against the target tables first
		enableSelfJoin( rightJoinConditionTable, targetTableExprs, combinedTableExprs );

		// then the left join table expression against the right tables
		enableSelfJoin( leftJoinConditionTable, rightTableExprs, combinedTableExprs );
		
		// then each right table expression against the target tables
		enableSelfJoin( targetTableExprs, rightTableExprs, combinedTableExprs );
	}	
		
	/**
	 * Enable self-join by setting a generated unique alias on joinTableExpr if 
	 * it is about to pair itself with another table expression from same base table.
	 *
	 * @param joinTableExpr
	 * @param toTableExprs
	 * @param combinedTableExprs   list of existing left and right table refs
	 */
	private static void enableSelfJoin( TableExpression joinTableExpr, 
										List<TableExpression> toTableExprs,
										List<TableExpression> combinedTableExprs )
	{
		// Compare the joinTableExpr to all to-tables; set unique alias on joinTableExpr if it matches any
		Table joinColumnTable = TableHelper.getTableForTableExpression( joinTableExpr );
		if( joinColumnTable == null )
			return;
		
		Iterator<TableExpression> iter = toTableExprs.iterator( );
		while( iter.hasNext( ))
		{
			TableExpression toTableExpr = iter.next( );
			Table toTable = TableHelper.getTableForTableExpression( toTableExpr );
			if( toTable == null )
				continue;
			
			// Tables are compared by identity of the resolved database table object, not by name.
			if( joinColumnTable == toTable )
			{
				// found a match, add a unique alias on joinTableExpr
				setSelfJoinTableAlias( joinTableExpr, joinColumnTable.getName(), 
					toTableExpr, combinedTableExprs );
			}
		}
	}
	
	/**
	 * Enable self-join for each right table expression against targetTableExprs,
	 * by setting unique alias on right table expression if it is about to 
	 * pair itself with another table expression from same base table.
	 *
	 * @param targetTableExprs
	 * @param rightTableExprs
	 * @param combinedTableExprs   list of existing left and right table refs
	 */
	private static void enableSelfJoin( List<TableExpression> targetTableExprs,
										List<TableExpression> rightTableExprs,
										List<TableExpression> combinedTableExprs )
	{
		// Compare each right table expression to all the target table expressions; 
		// set unique alias on that right table expression if it matches an existing one
		Iterator<TableExpression> iter = rightTableExprs.iterator( );
		while( iter.hasNext( ))
		{
			TableExpression rightTableExpr = iter.next( );

			// find the target table expression(s) whose table reference is identical to the right table ref
			enableSelfJoin( rightTableExpr, targetTableExprs, combinedTableExprs );
		}
	}
	
	private static void setSelfJoinTableAlias( TableExpression joinTableExpr, String joinDbTableName,
										TableExpression toTableExpr,
										List<TableExpression> combinedTableExprs )
	{
		TableCorrelation joinTableCorrelation = joinTableExpr.getTableCorrelation( );
		String joinTableAlias = ( joinTableCorrelation != null ) ? joinTableCorrelation.getName( ) : EMPTY_STRING;
		TableCorrelation toTableCorrelation = toTableExpr.getTableCorrelation( );
		String toTableAlias = ( toTableCorrelation != null ) ? toTableCorrelation.getName( ) : EMPTY_STRING;
		
		// no need to set new alias if base tables are same but not aliased with same name
		if( ! joinTableAlias.equalsIgnoreCase( toTableAlias ))
			return;
		
		// use the existing alias as base, or the DB table name if not aliased
		String aliasBase = ( joinTableAlias.length( ) > 0 ) ? joinTableAlias : joinDbTableName;
		
		// generate a table alias which is unique within the range of specified table expressions
		joinTableAlias = getUniqueTableAlias( aliasBase, combinedTableExprs );
		if( joinTableCorrelation != null )
			joinTableCorrelation.setName( joinTableAlias );
		else
		{
			// if no existing table correlation, set a new generated alias name on the table expression
			TableHelper.setTableAliasInTableExpression( joinTableExpr, joinTableAlias );
		}
	}
	
	private static String getUniqueTableAlias( String tableIdentifier, List<TableExpression> combinedTableExprs )
	{
		// Candidates are base_1 to base_50, e.g. ORDERS_1, ORDERS_2; if all 50 are taken the base
		// gains another underscore, e.g. ORDERS__1, and the search repeats.
		String tableAliasBase = tableIdentifier + UNDERSCORE;
		boolean isAliasUnique = true;
		for( short aliasCounter = 1; aliasCounter <= 50; aliasCounter++ )
		{
			String tableAlias = tableAliasBase + String.valueOf( aliasCounter );

			isAliasUnique = true;
			
			Iterator<TableExpression> iter = combinedTableExprs.iterator( );
			while( iter.hasNext( ))
			{
				TableExpression existingTableExpr = iter.next( );
				
				if( tableAlias.equalsIgnoreCase( TableHelper.getExposedTableName( existingTableExpr )))
				{
					isAliasUnique = false;
					break;
				}
			}
			
			if( isAliasUnique )
				return tableAlias;
			
			// otherwise, retry the next aliasCounter
		}
		
		// fall back to add more underscores to generate a unique name
		return getUniqueTableAlias( (tableAliasBase + UNDERSCORE), combinedTableExprs );	
	}
	
	/**
	 * Checks if the specified joinTable is the same as, or joined with, the specified tableRef.
	 * @param joinTable
	 * @param tableRef
	 * @return	true if joinTable is referenced in tableRef;
	 * 			false otherwise.
	 */
	private static boolean isEquivJoinTableReferenced( TableExpression joinTable, TableExpression tableRef )
	{
	    if( joinTable == tableRef )
	    {
	    	// exact table references
	    	return true;
	    }
	    
	    if( JoinHelper.findClosestContainingJoin( joinTable, tableRef ) != null )
	    {
	    	// the two table references belong to a common join
	    	return true;
	    }
	    
		return false;
	}
	
	/**
	 * Add a TableJoined in the query model.
	 * @param targetModel  a valid query model
	 * @param rightModel  the right table query model
	 * @param leftTable
	 * @param rightTable
	 * @param combinedType
	 * @return
	 */
	static TableJoined addJoinedTable( QueryModel targetModel, QueryModel rightModel, TableExpression leftTable,
			TableExpression rightTable, CombinedQuery.CombinedType combinedType )
	{
		TableJoined joinedTable = null;
		
		List<TableReference> targetFromClause = 
			QueryExprHelper.getFromClauseTableReferences( targetModel.getQueryStatement( ));
		TableReference leftOutermostJoin = JoinHelper.findOutermostContainingJoin( targetFromClause, leftTable );
		
		List<TableReference> rightFromClause = 
			QueryExprHelper.getFromClauseTableReferences( rightModel.getQueryStatement( ));
		TableReference rightOutermostJoin = JoinHelper.findOutermostContainingJoin( rightFromClause, rightTable );
		
		// Both null means neither table is in a join yet, so they are joined directly in the else
		// branch.
		if( leftOutermostJoin == rightOutermostJoin && ( leftOutermostJoin != null || rightOutermostJoin != null ))
		{
			// two tables already belong to the same join
			joinedTable = JoinHelper.findClosestContainingJoin( leftTable, rightTable );
		}
		else
		{
			// join up the existing outermost joins 
			if( leftOutermostJoin == null )
				leftOutermostJoin = leftTable;
			if( rightOutermostJoin == null )
				rightOutermostJoin = rightTable;
			
			// The new join links the outermost joins (or bare tables) so whole existing join trees
			// become its operands.
			joinedTable = JoinHelper.addJoinedTable( targetFromClause, 
																 leftOutermostJoin, 
																 rightOutermostJoin, 
																 getTableJoinedOperator( combinedType ));
		}
		
		return joinedTable;
	}
	
	private static boolean isExistingJoinCondition( TableJoined joinedTable, 
													QuerySearchCondition newJoinCondition )
	{
		QuerySearchCondition existingJoinCondition = joinedTable.getJoinCondition( );
		if( existingJoinCondition == null || newJoinCondition == null )
			return false;
		
		List<ValueExpressionColumn> existingJoinColumns = 
				ValueExpressionHelper.getColumnsFromSearchCondition( existingJoinCondition );
		List<ValueExpressionColumn> newJoinColumns = 
				ValueExpressionHelper.getColumnsFromSearchCondition( newJoinCondition );
		
		// More new columns than existing ones cannot all match, so no scan is needed.
		if( newJoinColumns.size( ) > existingJoinColumns.size( ))
			return false;
		
		Iterator<ValueExpressionColumn> iter = newJoinColumns.iterator( );
		while( iter.hasNext( ))
		{
			ValueExpressionColumn newJoinColumn = iter.next( );
			
			boolean isExistingColumn = false;
			Iterator<ValueExpressionColumn> iterExisting = existingJoinColumns.iterator( );
			while( iterExisting.hasNext( ))
			{
				ValueExpressionColumn existingJoinColumn = iterExisting.next( );
				if( QueryExprHelper.isEquivalentColumnReference( existingJoinColumn, newJoinColumn ))
				{
					isExistingColumn = true;
					break;
				}
				
				// else keep checking next existingJoinColumn
			}
			
			if( ! isExistingColumn )
				return false;
			
			// else, the newJoinColumn matched an existing column. continue to check next new column
		}
		
		// now all the newJoinColumns are contained in the existing columns,
		// check the structure of the two join conditions
		return isExistingJoinCondition( existingJoinCondition, newJoinCondition );
	}
	
	/**
	 * Checks if newCondition is completely or partially matched in an existing search condition.
	 * @param existingCondition  the existing join condition to check
	 * @param newCondition  a new join condition to compare against existing join condition
	 * @return  true if the new condition matches to a part or all of the given search condition;
	 * 		    false otherwise.
	 */
	private static boolean isExistingJoinCondition( QuerySearchCondition existingCondition, 
													QuerySearchCondition newCondition )
	{
		// A single new predicate may match any predicate anywhere inside the existing condition.
		if( newCondition instanceof PredicateBasic )
		{
			return isExistingJoinCondition( existingCondition, (PredicateBasic) newCondition );
		}
		
		if( existingCondition instanceof SearchConditionCombined )
		{
			SearchConditionCombined existingCombined = (SearchConditionCombined) existingCondition;
			
			if( ! ( newCondition instanceof SearchConditionCombined ))
				return false;
			
			SearchConditionCombined newCombined = (SearchConditionCombined) newCondition;
			// Combined conditions must share the same AND/OR operator.
			if( existingCombined.getCombinedOperator( ) != newCombined.getCombinedOperator( ))
				return false;
			
			// Each existing side must match one of the new sides in either order, so A AND B
			// matches B AND A.
			if(   ! isExistingJoinCondition( existingCombined.getLeftCondition( ), 
						newCombined.getLeftCondition( ))
			    &&  ! isExistingJoinCondition( existingCombined.getLeftCondition( ), 
						newCombined.getRightCondition( )) )
			{
				return false;
			}
			
			if(   ! isExistingJoinCondition( existingCombined.getRightCondition( ), 
						newCombined.getLeftCondition( )) 
			    &&  ! isExistingJoinCondition( existingCombined.getRightCondition( ), 
						newCombined.getRightCondition( )) )
			{
				return false;
			}
			
			return true;
		}
		
		if( existingCondition instanceof SearchConditionNested )
		{
			if( ! ( newCondition instanceof SearchConditionNested ))
				return false;

			return isExistingJoinCondition( 
					((SearchConditionNested)existingCondition).getNestedCondition( ),
					((SearchConditionNested)newCondition).getNestedCondition( ) );
		}
		
		return false;
	}

	private static boolean isExistingJoinCondition( QuerySearchCondition existingCondition, 
													PredicateBasic newPredicate )
	{
		if( existingCondition instanceof PredicateBasic )
		{
			return isEquivalentCondition( (PredicateBasic) existingCondition, newPredicate );
		}
		
		if( existingCondition instanceof SearchConditionCombined )
		{
			SearchConditionCombined existingCombined = (SearchConditionCombined) existingCondition;
			
			if(   ! isExistingJoinCondition( existingCombined.getLeftCondition( ), newPredicate )
			    &&  ! isExistingJoinCondition( existingCombined.getRightCondition( ), newPredicate ))
			{
				return false;
			}
			
			return true;
		}
		
		if( existingCondition instanceof SearchConditionNested )
		{
			return isExistingJoinCondition( 
					((SearchConditionNested)existingCondition).getNestedCondition( ),
					newPredicate );
		}
		
		return false;
	}
	
	/**
	 * Equivalence ignores operand order: a = b matches b = a, but only with the same comparison
	 * operator.
	 */
	private static boolean isEquivalentCondition( PredicateBasic predicate1, PredicateBasic predicate2 )
	{ 
		// check operator type equality
		if( predicate1.getComparisonOperator( ).getValue( ) 
				 != predicate2.getComparisonOperator( ).getValue( ) )
		{
			return false;
		}
		
		ValueExpressionColumn leftColumnPred1 = ( predicate1.getLeftValueExpr( ) instanceof ValueExpressionColumn ) ?
				(ValueExpressionColumn) predicate1.getLeftValueExpr( ) : null;
		ValueExpressionColumn rightColumnPred1 = ( predicate1.getRightValueExpr( ) instanceof ValueExpressionColumn ) ?
				(ValueExpressionColumn) predicate1.getRightValueExpr( ) : null;

		ValueExpressionColumn leftColumnPred2 = ( predicate2.getLeftValueExpr( ) instanceof ValueExpressionColumn ) ?
				(ValueExpressionColumn) predicate2.getLeftValueExpr( ) : null;
		ValueExpressionColumn rightColumnPred2 = ( predicate2.getRightValueExpr( ) instanceof ValueExpressionColumn ) ?
				(ValueExpressionColumn) predicate2.getRightValueExpr( ) : null;
		
		if( leftColumnPred1 == null || rightColumnPred1 == null 
		    || leftColumnPred2 == null || rightColumnPred2 == null )
		{
			// the join predicate must have column reference on both sides to be matchable
			return false;
		}
			
		// check if both predicates reference the same columns, ignoring operand order
		if(   ! QueryExprHelper.isEquivalentColumnReference( leftColumnPred1, leftColumnPred2 )
		      &&  ! QueryExprHelper.isEquivalentColumnReference( leftColumnPred1, rightColumnPred2 ))
		{
			return false;
		}
			
		if(   ! QueryExprHelper.isEquivalentColumnReference( rightColumnPred1, leftColumnPred2 ) 
		      &&  ! QueryExprHelper.isEquivalentColumnReference( rightColumnPred1, rightColumnPred2 ))
		{
			return false;
		}
		
		// the two predicates reference the same column operands
		return true;
	}

	/**
	 * Any combined type not listed falls back to a default inner join.
	 */
	private static final int getTableJoinedOperator( CombinedQuery.CombinedType combinedType )
	{
		switch( combinedType )
		{
		case INNER_JOIN:
			return TableJoinedOperator.DEFAULT_INNER;
		case LEFT_OUTER:
			return TableJoinedOperator.LEFT_OUTER;
		case RIGHT_OUTER:
			return TableJoinedOperator.RIGHT_OUTER;
		case FULL_OUTER:
			return TableJoinedOperator.FULL_OUTER;
		default:
			return TableJoinedOperator.DEFAULT_INNER;
		}
	}
	
	/**
	 * True only for a column whose table sits directly in the from clause, or one level down
	 * inside a nested table or an inner join.
	 */
	private static boolean canUseTargetTableRef( QueryValueExpression joinPredicate )
	{
		if ( !( joinPredicate instanceof ValueExpressionColumn ) )
			return false;
		
		TableExpression joinTableRef = ((ValueExpressionColumn)joinPredicate).getTableExpr( );
		// A column without a table expression would fail here with a NullPointerException.
		EObject joinTableParent = joinTableRef.eContainer( );
		
		// the column's table expression is directly in the from clause
		if ( joinTableParent instanceof QuerySelect )
			return true;
		
		// otherwise, its parent must be directly in the from clause
		if( !( joinTableParent.eContainer( ) instanceof QuerySelect ) )
			return false;
		
		if (  joinTableParent instanceof TableNested )
			return true;
		
		if ( joinTableParent instanceof TableJoined )
		{            
            // only inner joins are supported
			TableJoinedOperator tableJoinedType = ((TableJoined)joinTableParent).getJoinOperator( );
			if ( tableJoinedType == TableJoinedOperator.DEFAULT_INNER_LITERAL ||
					tableJoinedType == TableJoinedOperator.EXPLICIT_INNER_LITERAL )
				return true;
		}
		
		return false;
	}
	
	/**
	 * Returns true when types are unknown, equal, or both numeric; otherwise false if either side
	 * is a date, time, timestamp, BLOB, CLOB or Java object type.
	 */
	private static boolean hasCompatibleJoinDataTypes( Integer leftExprOdaDataType,
			Integer rightExprOdaDataType )
	{
        if( leftExprOdaDataType == null || leftExprOdaDataType == ValueExpression.UNKNOWN_ODA_DATA_TYPE ||
            rightExprOdaDataType == null || rightExprOdaDataType == ValueExpression.UNKNOWN_ODA_DATA_TYPE )
        {
        	// bypass the validation when either ODA data type is not given or unknown
        	return true;
        }
        
		if( leftExprOdaDataType.equals( rightExprOdaDataType ) )
			return true;
			
		// both the left and right column data types are numeric
		if( isNumeric( leftExprOdaDataType ) && isNumeric( rightExprOdaDataType ))
			return true;

		// both column types must be checked, if either one is incompatible with other, they cannot be joined
		return ! ( isIncompatibleWithOtherDataType( leftExprOdaDataType )
					    ||  isIncompatibleWithOtherDataType( rightExprOdaDataType ));
	}
	
	/**
	 * Only INTEGER, DOUBLE and DECIMAL count as numeric; types such as BIGINT or FLOAT are not
	 * included.
	 */
	private static boolean isNumeric( int odaDataTypeCode )
	{
		return ( odaDataTypeCode == Types.INTEGER
							|| odaDataTypeCode == Types.DOUBLE
							|| odaDataTypeCode == Types.DECIMAL );
	}
	
	private static boolean isIncompatibleWithOtherDataType( int odaDataTypeCode )
	{
		return ( odaDataTypeCode == Types.DATE
							|| odaDataTypeCode == Types.TIME
							|| odaDataTypeCode == Types.TIMESTAMP
							|| odaDataTypeCode == Types.BLOB
							|| odaDataTypeCode == Types.CLOB
							|| odaDataTypeCode == Types.JAVA_OBJECT );
	}

	/**
	 * Callers may invoke this before a merge, but no check is made and it never throws.
	 */
	static void validateCanMergeJoins( QueryModel targetModel, QueryModel sourceModel,
			CombinedQuery combinedQuery )
	throws OdaException
	{
		// no validation is currently performed
	}
	
	/**
	 * Returns the additional join search condition of the table joined in fromQueryModel
	 * that is equivalent to the specified join tables, if any.
	 * 
	 * @param fromQueryModel
	 * @param equivToJoinTables     list of table expressions that user intends to build join conditions on 
	 * @param targetJoinedTable   the TableJoined whose join condition must contain the existing join predicates
	 * @return  the additional search condition in the equivalent join's ON clause; 
	 * 			  null if none.
	 * @throws OdaException
	 * 			whenever the equivalent join defines incompatible or unsupported join conditions.	
	 */
	static QuerySearchCondition getJoinSearchCondition( QueryModel fromQueryModel, 
			List<TableExpression> equivToJoinTables, TableJoined targetJoinedTable )
	throws OdaException
	{
		// the query model must contain at most one same join table reference;
		// throws exception if more than one JoinedTables encountered in the query model
		TableJoined equivJoinedTable = findMergeableEquivTableJoined( fromQueryModel, equivToJoinTables );
		if( equivJoinedTable == null )
			return null;
		
		QuerySearchCondition onClause = equivJoinedTable.getJoinCondition( );
		List<TableReference> fromTables = 
			QueryExprHelper.getFromClauseTableReferences( fromQueryModel.getQueryStatement( ));
		
		return getJoinSearchCondition( onClause, equivJoinedTable, fromTables, targetJoinedTable );
	}
	
	private static QuerySearchCondition getJoinSearchCondition( 
			QuerySearchCondition onClause, 
			TableJoined fromJoinedTable, List<TableReference> fromTables, 
			TableJoined targetJoinedTable )
	throws OdaException
	{
	    // A single predicate yields no extra condition, since it can only be the join predicate
	    // itself.
	    if( onClause == null || onClause instanceof Predicate )
	    {
	        // no join condition, or a single predicate
	        return null;
	    }
	    
		if( onClause instanceof SearchConditionNested )
		{ 
			return getJoinSearchCondition( ((SearchConditionNested)onClause).getNestedCondition( ),
					fromJoinedTable, fromTables, targetJoinedTable );
		}
		
		// Only an AND of two simple predicates is accepted; any other combination is treated as
		// too complex.
		if( onClause instanceof SearchConditionCombined 
			&& FilterSpecHelper.isAndPredicatePair(
					(SearchConditionCombined)onClause, Predicate.class, false ) )
		{ 
			// The join condition must be a pair of predicates combined with an AND operator
			QuerySearchCondition leftCondition = 
				((SearchConditionCombined)onClause).getLeftCondition( );
			QuerySearchCondition rightCondition = 
				((SearchConditionCombined)onClause).getRightCondition( );
	        
	        boolean isLeftJoinPredicate = isJoinColumnsPredicate( leftCondition, fromJoinedTable, fromTables );
	        // A predicate on the join columns must already appear in the target join's condition,
	        // or the two joins conflict.
	        if( isLeftJoinPredicate && ! isExistingJoinCondition( targetJoinedTable, leftCondition ))
			{
				// the new join condition is not compatible with the existing DB join 
	        	throw new OdaException( 
					Messages.bind( Messages.querySpec_DIFF_JOIN_COND_IN_QUERY, leftCondition.getSQL( )) );
			}
	        
	        boolean isRightJoinPredicate = isJoinColumnsPredicate( rightCondition, fromJoinedTable, fromTables );
	        if( isRightJoinPredicate && ! isExistingJoinCondition( targetJoinedTable, rightCondition ))
			{
			    // the new join condition is not compatible with the existing DB join 
	        	throw new OdaException( 
					Messages.bind( Messages.querySpec_DIFF_JOIN_COND_IN_QUERY, rightCondition.getSQL( )) );
	        }
	        
		    // Exactly one side must be the join predicate for the other to be returned as the
		    // extra condition.
		    if( isLeftJoinPredicate && ! isRightJoinPredicate )
		    {
				// left condition is the join predicate; the right one is additional
		    	return rightCondition;
		    }
		    
		    if( isRightJoinPredicate && ! isLeftJoinPredicate )
			{
				// right condition is the join predicate; the left one is additional
				return leftCondition;
			}
		    
		    // either both or neither of the conditions are join column predicates
			return null;
		}
		
		// otherwise, the builtin ON clause must be some complex condition
		throw new OdaException( Messages.bind( Messages.querySpec_COMPLEX_JOIN_COND_IN_QUERY, onClause.getSQL( )) );
	}
	
    /**
     * Checks if the specified search condition a join predicate referencing the fromTables in query.
     * @param condition     a search condition to check
     * @param onJoinedTable	JoinedTable that the specified condition must be on
     * @param fromClause	refTables in from clause of the query
     * @return		true if the specified condition is a join predicate and on the specified  
     * 				JoinedTable and the fromTables in from clause; otherwise false
     */
    private static boolean isJoinColumnsPredicate( QuerySearchCondition condition, 
    		TableJoined onJoinedTable, List<TableReference> fromClause )
    {
        // Only column-to-column comparisons qualify as join predicates.
        if( ! ( condition instanceof PredicateBasic ))
            return false;
        
        if( ! ( ((PredicateBasic)condition).getLeftValueExpr( ) instanceof ValueExpressionColumn ))
            return false;
        
        if( ! ( ((PredicateBasic)condition).getRightValueExpr( ) instanceof ValueExpressionColumn ))
            return false;
        
        return isConditionReferencingJoinedColumns( condition, onJoinedTable, fromClause );
    }
    
	
	/**
	 * Returns the TableJoined in fromQueryModel that is equivalent to the specified
	 * join tables; returns null if fromQueryModel contains no TableJoined.
	 * 
	 * @param fromQueryModel
	 * @param equivToJoinTables
	 * @return  the equivalent TableJoined in fromQueryModel, if any
	 * @throws OdaException
	 *          if the query model contains more than one JoinedTables, 
	 *          or the equivalent join is nested.
	 */
	private static TableJoined findMergeableEquivTableJoined( QueryModel fromQueryModel,
				List<TableExpression> equivToJoinTables )
	throws OdaException
	{
		Set<TableJoined> joinedTableSet = getTableJoined( fromQueryModel.getQueryStatement( ));
		if( joinedTableSet.size( ) == 0 )
			return null;
		
		// only a single joined table is supported
		if( joinedTableSet.size( ) > 1 )
			throw new OdaException( Messages.querySpec_MULTI_JOINED_TABLES_IN_QUERY );
		
		TableJoined equivTableJoined = findEquivTableJoined( 
				joinedTableSet.iterator( ).next( ), // sole existing join
				equivToJoinTables );
		
		// throws exception if found equivalent table joined but is not at root of tree
		if( equivTableJoined != null && ! ( equivTableJoined.eContainer( ) instanceof QuerySelect ))
			throw new OdaException( Messages.querySpec_NESTED_JOINED_TABLES_IN_QUERY );
		
		return equivTableJoined;
	}
	
	/**
	 * Find the join in fromJoinedTable that contains tables equivalent to the specified tables.
	 * @param fromJoinedTable
	 * @param equivToJoinTables
	 * @throws OdaException
	 * 			if a join has other than two tables, or the tables are not equivalent.
	 */
	private static TableJoined findEquivTableJoined( TableJoined fromJoinedTable, 
			List<TableExpression> equivToJoinTables )
	throws OdaException
	{
		List<?> tableExprsInJoin = JoinHelper.getTablesInJoin( fromJoinedTable );
		if( tableExprsInJoin.size( ) != 2 )
		{
			// compound joins are not supported
			throw new OdaException( Messages.querySpec_COMPLEX_JOINED_TABLES_IN_QUERY );
		}
		
		TableExpression tableExpr1 = (TableExpression) tableExprsInJoin.get( 0 );
		TableExpression tableExpr2 = (TableExpression) tableExprsInJoin.get( 1 );

		
	    // if both tables are the same expression within a join, compare against the tables in that join
		List<?> equivToTableExprs = equivToJoinTables;
		// When both requested tables are one expression inside a join, the two tables of that join
		// are compared instead.
		if (equivToJoinTables.get( 0 ) == equivToJoinTables.get( 1 ) && 
				equivToJoinTables.get( 0 ).eContainer( ) instanceof TableJoined )
		{
			// a self join
			equivToTableExprs = JoinHelper.getTablesInJoin( (TableJoined)equivToJoinTables.get( 0 ).eContainer( ) );
			if( equivToTableExprs.size( ) != 2 )
			{
				// compound joins are not supported
				throw new OdaException( Messages.querySpec_COMPLEX_JOINED_TABLES_IN_QUERY );
			}
		}
	
		TableExpression equivToTableExpr1 = (TableExpression) equivToTableExprs.get( 0 );
		TableExpression equivToTableExpr2 = (TableExpression) equivToTableExprs.get( 1 );

		
		// Each table of the existing join must be equivalent to one of the requested tables, in
		// either order.
		if( ! ( isEquivalentJoinedTableReference( tableExpr1, equivToTableExpr1 )
				|| isEquivalentJoinedTableReference( tableExpr1, equivToTableExpr2 ))
			|| ! ( isEquivalentJoinedTableReference( tableExpr2, equivToTableExpr1 )
				|| isEquivalentJoinedTableReference( tableExpr2, equivToTableExpr2 )))
		{
			// the existing join table does not include the tables user intended to join on
			throw new OdaException( Messages.bind( 
					Messages.querySpec_DIFF_JOINED_TABLES_IN_QUERY, 
					TableHelper.getExposedTableName( equivToTableExpr1 ),
					TableHelper.getExposedTableName( equivToTableExpr2 )) );
		}
		
		// the existing join table contains the specified tables
		return JoinHelper.findClosestContainingJoin( tableExpr1, tableExpr2 );
	}
	
	private static boolean isEquivalentJoinedTableReference( TableExpression thisTable, TableExpression thatTable )
	{
		return QueryExprHelper.isEquivalentTableReference( thisTable, thatTable, true );
	}

	/**
	 * Creates a QualifiedJoin instance, which references the joinTables to be combined together 
	 * and a joinCondition to describe the relationship of the joinTables to be combined.
	 * @param joinTables
	 * @param joinCondition
	 * @param combiningTargetModel
	 * @param combiningRightModel
	 * @return QualifiedJoin
	 * @throws OdaException
	 */
	private static QualifiedJoin createQualifiedJoin( List<TableExpression> joinTables, 
			QuerySearchCondition joinCondition, QueryModel combiningTargetModel, 
			QueryModel combiningRightModel )
	throws OdaException
	{
		// QualifiedJoin is an inner class, so it is created through a shared enclosing instance.
		return sm_factory.new QualifiedJoin( joinTables, joinCondition, combiningTargetModel, combiningRightModel );
	}

	/**
	 * A helper class to consolidate the components required to describe a qualified join for query merge,  
	 * i.e. all tables to be put in a join, all join conditions, target and right model references
	 * 
	 */
	class QualifiedJoin
	{
		List<TableExpression> m_joinTables;
		QuerySearchCondition m_joinCondition;
		QueryModel m_combiningTargetModel;
		QueryModel m_combiningRightModel;

		private QualifiedJoin( List<TableExpression> joinTables, QuerySearchCondition joinCondition,
				QueryModel combiningTargetModel, QueryModel combiningRightModel )
		throws OdaException
		{
			// A null table list is allowed for an accumulator whose tables are filled in by later
			// combines.
			if( joinTables != null && joinTables.size( ) != 2 )
			{
				// only two tables in a join are supported
				throw new OdaException( Messages.bind( Messages.querySpec_UNEXPECTED_JOINED_TABLE, joinTables.size( )));
			}
			
			this.m_joinTables = joinTables;
			this.m_joinCondition = joinCondition;
			this.m_combiningTargetModel = combiningTargetModel;
			this.m_combiningRightModel = combiningRightModel;
		}
		
		List<TableExpression> getJoinTables( )
		{
			return m_joinTables;
		}
		
		QuerySearchCondition getJoinCondition( )
		{
			return m_joinCondition;
		}

		QueryModel getCombiningTargetModel( )
		{
			return m_combiningTargetModel;
		}
		
		QueryModel getCombiningRightModel( )
		{
			return m_combiningRightModel;
		}

		void combineQualifiedJoin( QualifiedJoin thatQualifiedJoin, boolean useAndOperator )
		throws OdaException
		{
			if( thatQualifiedJoin == null )
				return;
			
			combineJoinCondition( thatQualifiedJoin.getJoinCondition( ), useAndOperator );
			
			combineJoinTables( thatQualifiedJoin.getJoinTables( ) );
		}
		
		/**
		 * Add tables to the join table list if not already exists.
		 * @param joinTables
		 * @throws OdaException
		 */
		private void combineJoinTables( List<TableExpression> joinTables )
		throws OdaException
		{
			// currently only accept two table expressions in a join table list
			if( joinTables == null || joinTables.size( ) != 2 )
			{
				// Table lists of other than two entries are ignored silently rather than rejected.
				return;
			}
			
			if( this.m_joinTables == null )
			{
				// The first list is held by reference, not copied, so later additions affect the
				// caller's list.
				this.m_joinTables = joinTables;
			}
			else if( this.m_joinTables.isEmpty( ) )
			{
				// initial condition
				this.m_joinTables.addAll( joinTables );
			}
			else
			{
				// double check the new set of join tables reference 
				if ( ! ( isEquivJoinTableReferenced( this.m_joinTables.get( 0 ), joinTables.get( 0 ) )
						|| isEquivJoinTableReferenced( this.m_joinTables.get( 0 ), joinTables.get( 1 ) ))
					|| ! ( isEquivJoinTableReferenced( this.m_joinTables.get( 1 ), joinTables.get( 0 ) )
						|| isEquivJoinTableReferenced( this.m_joinTables.get( 1 ), joinTables.get( 1 ) )))
				{
					throw new OdaException( 
								Messages.bind( Messages.querySpec_INCONSISTENT_JOIN_TABLE_REFS, this.getJoinCondition( )) );
				}
			}
		}
		
		private void combineJoinCondition( QuerySearchCondition joinPredicate, boolean useAndOperator )
		{
			if( joinPredicate == null )
				return;

			// The first condition becomes the start of the chain; later ones are combined with AND
			// or OR as requested.
			this.m_joinCondition = 
					FilterSpecHelper.createCombinedCondition( this.m_joinCondition, 
															  joinPredicate, 
															  useAndOperator );
		}
	}
}
