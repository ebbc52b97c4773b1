package com.obvivio.data.oda.jdbc.sqm.internal.spec.impl;

import com.obvivio.data.oda.jdbc.sqm.nls.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.datatools.modelbase.sql.query.Predicate;
import org.eclipse.datatools.modelbase.sql.query.QuerySearchCondition;
import org.eclipse.datatools.modelbase.sql.query.QueryValueExpression;
import org.eclipse.datatools.modelbase.sql.query.SQLQueryModelFactory;
import org.eclipse.datatools.modelbase.sql.query.SearchConditionCombined;
import org.eclipse.datatools.modelbase.sql.query.SearchConditionCombinedOperator;
import org.eclipse.datatools.modelbase.sql.query.SearchConditionNested;
import org.eclipse.datatools.sqltools.parsers.sql.query.SQLQueryParserFactory;

/**
 * Provides utilities to create model objects that represent expressions in a filter specification.
 */
public class FilterSpecHelper
{

	/**
	 * Utility to create a model object to represent a new combined search condition.
	 * @param leftCond
	 * @param rightCond
	 * @param useAndOperator
	 * @return	the combined condition, or the non-null one of the given conditions
	 */
	static QuerySearchCondition
	createCombinedCondition( QuerySearchCondition leftCond, QuerySearchCondition rightCond, boolean useAndOperator )
	{
		// A null side returns the other one unchanged, and two nulls return null.
		if( leftCond == null )
			return rightCond;
		if( rightCond == null )
			return leftCond;

		// handle nested condition cases as required
		if( useAndOperator )	// AND operator
		{	// a combined condition is treated as an atomic unit
			// For AND, a combined side is wrapped in parentheses unless it is an AND chain of
			// predicates, so an OR under AND keeps its grouping; OR sides are never wrapped.
			if( leftCond instanceof SearchConditionCombined &&
					! isAndPredicatePair( (SearchConditionCombined) leftCond ) )
				leftCond = createNestedCondition( leftCond );
			if( rightCond instanceof SearchConditionCombined && 
					! isAndPredicatePair( (SearchConditionCombined) rightCond ) )
				rightCond = createNestedCondition( rightCond );
		}

		SearchConditionCombined combined = 
			getModelFactory().createSearchConditionCombined();
		combined.setLeftCondition( leftCond );
		combined.setRightCondition( rightCond );
		
		combined.setCombinedOperator( useAndOperator ? 
										SearchConditionCombinedOperator.AND_LITERAL :
										SearchConditionCombinedOperator.OR_LITERAL );
		return combined;
	}
	
	private static boolean isAndPredicatePair( SearchConditionCombined combinedCondition )
	{
		return isAndPredicatePair( combinedCondition, Predicate.class, true );
	}
	
	static boolean isAndPredicatePair( SearchConditionCombined combinedCondition, 
										Class<?> predicateType,
										boolean checkNestedConditions )
	{
		// True only when every leaf under nested AND nodes is of predicateType; any OR node on the
		// way gives false.
		if( combinedCondition.getCombinedOperator() != SearchConditionCombinedOperator.AND_LITERAL )
			return false;	// combined operator is not AND operator
		
		// test the left and right condition of the combined condition representation
		QuerySearchCondition leftCondition = combinedCondition.getLeftCondition();
		if( ! predicateType.isInstance( leftCondition ) )
		{
			if( checkNestedConditions && leftCondition instanceof SearchConditionCombined )
			{
				if( ! isAndPredicatePair( (SearchConditionCombined)leftCondition, predicateType, checkNestedConditions ) ) 
					return false;
			}
			else
				return false;
		}
		
		QuerySearchCondition rightCondition = combinedCondition.getRightCondition();
		if( ! predicateType.isInstance( rightCondition ) )
		{
			if( checkNestedConditions && rightCondition instanceof SearchConditionCombined )
			{
				if( ! isAndPredicatePair( (SearchConditionCombined)rightCondition, predicateType, checkNestedConditions ) ) 
					return false;
			}
			else
				return false;
		}
		
		// both conditions are predicates or AND-ed predicate pairs
		return true;
	}

	/**
	 * Utility to create a model object to represent a nested search condition.
	 * @param aCondition
	 * @return	the nested condition
	 */
	static QuerySearchCondition
	createNestedCondition( QuerySearchCondition aCondition )
	{
		// An already nested condition is returned as is, to avoid doubled parentheses.
		if( aCondition instanceof SearchConditionNested )
			return aCondition;
		
		SearchConditionNested nested = 
				getModelFactory().createSearchConditionNested();
		// A null condition yields an empty nested condition rather than null.
		if( aCondition != null )
			nested.setNestedCondition( aCondition );
		return nested;
	}
	
	/**
	 * Utility to create a model object to represent a predicate condition.
	 * @param conditionOperator
	 * @param isNegatedOperator
	 * @param valueExprList
	 * @return	the predicate, or null if none could be created
	 */
	static Predicate
	createPredicate( final int conditionOperator, boolean isNegatedOperator, 
					 QueryValueExpression[] valueExprList )
	{		
		int aConditionOperator = conditionOperator;
		
		// handle case of a negated operator/condition
		if( isNegatedOperator )
		{
			// reverse the basic comparison operator to its opposite
			if( conditionOperator == QueryModel.CONDITION_OPERATOR_EQUAL )
				aConditionOperator = QueryModel.CONDITION_OPERATOR_NOT_EQUAL;
			else if( conditionOperator == QueryModel.CONDITION_OPERATOR_GREATER_THAN )
				aConditionOperator = QueryModel.CONDITION_OPERATOR_LESS_THAN_OR_EQUAL;
			else if( conditionOperator == QueryModel.CONDITION_OPERATOR_GREATER_THAN_OR_EQUAL )
				aConditionOperator = QueryModel.CONDITION_OPERATOR_LESS_THAN;
			else if( conditionOperator == QueryModel.CONDITION_OPERATOR_LESS_THAN )
				aConditionOperator = QueryModel.CONDITION_OPERATOR_GREATER_THAN_OR_EQUAL;
			else if( conditionOperator == QueryModel.CONDITION_OPERATOR_LESS_THAN_OR_EQUAL )
				aConditionOperator = QueryModel.CONDITION_OPERATOR_GREATER_THAN;
			else if( conditionOperator == QueryModel.CONDITION_OPERATOR_NOT_EQUAL )
				aConditionOperator = QueryModel.CONDITION_OPERATOR_EQUAL;
			// leave the other negated ops as is; the new Predicate is created with both 
			// the predicate operator and the negation flag
		}
		else	// non-negated operator
		{	// NOT_LIKE_ESC represents a negated predicate operator explicitly
			// It sets the negation flag even when it is not passed in as negated.
			if( conditionOperator == QueryModel.CONDITION_OPERATOR_NOT_LIKE_ESC )
				isNegatedOperator = true;	// but leave the predicate operator as is
		}
	
		// an operator with too few value expressions falls through to the next cases
		switch ( conditionOperator )
		{
		    case QueryModel.CONDITION_OPERATOR_EQUAL: 				// basic comparison operations
		    case QueryModel.CONDITION_OPERATOR_NOT_EQUAL:   
		    case QueryModel.CONDITION_OPERATOR_LESS_THAN:
		    case QueryModel.CONDITION_OPERATOR_GREATER_THAN: 
		    case QueryModel.CONDITION_OPERATOR_LESS_THAN_OR_EQUAL:
		    case QueryModel.CONDITION_OPERATOR_GREATER_THAN_OR_EQUAL:
		    	// When too few value expressions are given, the missing break lets control fall
		    	// through to later cases, which may still build a different predicate type; for
		    	// example, EQUAL with one expression reaches the null predicate.
		    	if( valueExprList.length >= 2 )
		    		return getParserFactory().createPredicateBasic( 
		    				valueExprList[0], 
		    				aConditionOperator, 
		    				valueExprList[1] );
		    	
		    case QueryModel.CONDITION_OPERATOR_BETWEEN:				// between
		    	if( valueExprList.length >= 3 )
		    		return getParserFactory().createPredicateBetween( 
		    				valueExprList[0], isNegatedOperator, valueExprList[1], valueExprList[2] );
		    	
		    case QueryModel.CONDITION_OPERATOR_IN:				// in value list
		    	if( valueExprList.length >= 2 )
		    	{
		    		// remove the driving value expression from the arguments
		    		List<QueryValueExpression> aValuesList = new ArrayList<QueryValueExpression>( valueExprList.length -1 );
		    		// The first expression is the tested value; the rest form the IN list, so two
		    		// expressions give a one-item list.
		    		for( int i=1; i < valueExprList.length; i++ )
		    			aValuesList.add( valueExprList[i] );
		    		return getParserFactory().createPredicateInValueList( 
		    				valueExprList[0], isNegatedOperator, aValuesList );
		    	}
		    			
		    case QueryModel.CONDITION_OPERATOR_IS_NULL:				// null
		    	if( valueExprList.length >= 1 )
		    		return getParserFactory().createPredicateNull( valueExprList[0], isNegatedOperator ); 
		    
			case QueryModel.CONDITION_OPERATOR_LIKE:				// like
			case QueryModel.CONDITION_OPERATOR_LIKE_ESC: 
			case QueryModel.CONDITION_OPERATOR_NOT_LIKE_ESC:
	    	    if( valueExprList.length >= 2 )		// valueExprList array containing both the driving value expression 
	    	    									// and the pattern comparison value.
	    	    {
			    	// the optional escape character specified is in the third element of the value expression array
			    	QueryValueExpression aEscapeExpr = ( valueExprList.length >= 3 ? valueExprList[2] : null ); 
			    	return getParserFactory().createPredicateLike( 
			    			valueExprList[0], isNegatedOperator, valueExprList[1], aEscapeExpr );
	    	    }
	    	    break;
		}
		
		// Reached only when no case could build a predicate; null is returned after a warning.
		QueryModel.getLogger().
			logp( Level.WARNING, "FilterSpecHelper", "createPredicate", //$NON-NLS-1$,	//$NON-NLS-2$
					Messages.bind( "Unexpected filter condition operator ({0})", //$NON-NLS-1$
									conditionOperator ) ); //$NON-NLS-1$
		return null;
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
