package com.obvivio.data.oda.jdbc.sqm.internal.spec.impl;

import java.util.ArrayList;
import java.util.List;

/**
 *  represents a collection of valid parameter values in a qualified SQL query
 *  object.
 *
 */
public class ParameterValues 
{
	/**
	 * Constructor
	 */
	ParameterValues( )
	{
	}
	
	/**
	* @return  list of variable values in join clause
	 */
	private List<Object> getJoinVariableValues( ) {
		if( m_valuesInJoinClause == null ) {
			// The join list is created lazily, on first write or read, so an instance that never
			// sees join values holds no list.
			m_valuesInJoinClause = new ArrayList<Object>( 2 );
		}
		return m_valuesInJoinClause;
	}
	
	/**
	* @return  list of variable values in where clause
	 */
	private List<Object> getWhereVariableValues( ) {
		if( m_valuesInWhereClause == null ) {
			// The where list is created lazily in the same way as the join list.
			m_valuesInWhereClause = new ArrayList<Object>( 2 );
		}
		return m_valuesInWhereClause;
	}
	
	/**
	* merge join and where variable values from the specified 
	* ParameterValues object.
	* @param that    ParameterValues to merge 
	 */
	void merge( ParameterValues that ) {
		// Join values are appended before where values, which keeps the combined order join first
		// and then where, as getVariableValue expects.
		this.addJoinVariableValues( that.getJoinVariableValues( ) );
		this.addWhereVariableValues( that.getWhereVariableValues( ) );
	}
	
	/**
	* append a join variable value to its collection.
	* @param variableValue  a value of a join dynamic variable 
	 */
	void addJoinVariableValue( Object variableValue ) {
		getJoinVariableValues( ).add( variableValue );
	}
	
	/**
	* append the specified join variable values to its collection.
	* @param variableValues  list of join dynamic variable values 
	 */
	void addJoinVariableValues( List<Object> variableValues ) {
		// A null or empty list is ignored, so merging never allocates an empty collection.
		if( variableValues != null && ! variableValues.isEmpty( ) ) { 
			getJoinVariableValues( ).addAll( variableValues );
		}
	}
	
	/**
	* append a where variable value to its collection.
	* @param variableValue  a value of a where dynamic variable 
	 */
	void addWhereVariableValue( Object variableValue ) {
		getWhereVariableValues( ).add( variableValue );
	}
	
	/**
	* append the specified where variable values to its collection.
	* @param variableValues  list of where dynamic variable value 
	 */
	void addWhereVariableValues( List<Object> variableValues ) {
		if( variableValues != null && ! variableValues.isEmpty( ) ) { 
			getWhereVariableValues( ).addAll( variableValues );
		}
	}
	
	/**
	* @return  number of parameter values held for the qualified Select query.
	 */
	int getVariablesCount( ) {
		// The combined index space puts join values first, then where values; for example, with 2
		// join and 3 where values the count is 5.
		return ( getJoinVariablesCount( ) + getWhereVariablesCount( ) );
	}
	
	/**
	* @return  number of parameter values held for the join clause.
	* @see #getVariablesCount()
	 */
	private int getJoinVariablesCount( ) {
		// The field is read directly so that counting never allocates a list.
		return (m_valuesInJoinClause == null) ? 0 : m_valuesInJoinClause.size( );
	}
	
	/**
	* @return  number of parameter values held for the where clause.
	* @see #getVariablesCount()
	 */
	private int getWhereVariablesCount( ) {
		return (m_valuesInWhereClause == null) ? 0 : m_valuesInWhereClause.size( );
	}

	/**
	 * 
	 * @param index   position that the client expects the next value to be
	 * @return   parameter value or null
	 */
	Object getVariableValue( int index ) {
		
		// Out-of-range indexes return null rather than throwing, so a null result can mean either
		// a missing slot or a stored null value.
		if( index < 0 || index >= getVariablesCount( ) )
			return null;
		
		int joinVarCount = this.getJoinVariablesCount( );
		// Indexes below the join count map to the join list; the rest are shifted down. With 2
		// join values, index 3 maps to where index 1.
		if( index < joinVarCount ) { 
			// value is in the join clause
			return getJoinVariableValue( index );
		}
		
		// value is in the where clause
		return getWhereVariableValue( index - joinVarCount );	
	}
	
	/**
	 * 
	 * @param index    position that the client expects the next value to be
	 * @return  parameter value or null
	 */
	private Object getJoinVariableValue( int index ) {
		if( index < 0 || index >= getJoinVariablesCount( ) )
			return null;
		return getJoinVariableValues( ).get( index );
	}
	
	/**
	 * 
	 * @param  index   position that the client expects the next value to be
	 * @return parameter value or null
	 */
	private Object getWhereVariableValue( int index ) {
		if( index < 0 || index >= getWhereVariablesCount( ) )
			return null;
		return getWhereVariableValues( ).get( index );
	}
	
	/**
	 * clears all contained variable values
	 */
	void clear( ) 
	{
		// The lists are emptied but kept, so later adds reuse them, and counts drop back to 0.
		if( m_valuesInJoinClause != null ) 
			m_valuesInJoinClause.clear( );
		if( m_valuesInWhereClause != null ) 
			m_valuesInWhereClause.clear( );
	}
	
	// holds values of variables in SQL join clause
	private List<Object> m_valuesInJoinClause;
	
	// holds values of variables in SQL where clause
	private List<Object> m_valuesInWhereClause;
	
}
