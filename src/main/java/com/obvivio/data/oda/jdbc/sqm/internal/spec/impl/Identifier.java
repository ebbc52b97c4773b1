/*
 * Parses a dot-separated SQL name into optional schema, qualifier and base parts, then compares
 * two such names part by part. The parsing is done once in the constructor, and the getters and
 * matchesName only read the resulting fields; a part that was absent stays null. Each name
 * comparison is delegated to QueryExprHelper.equalSQLIdentifiers with the given QueryModel.
 */
package com.obvivio.data.oda.jdbc.sqm.internal.spec.impl;

import com.ibm.icu.util.StringTokenizer;

public class Identifier
{
	static String DOT = "."; //$NON-NLS-1$
	private String m_schemaName;
	private String m_qualifier;
	private String m_baseIdentifier;
	
	Identifier( String identifier )
	{
		parseIdentifier( identifier );
	}

	private void parseIdentifier( String identifier )
	{
		StringTokenizer tokenizer = new StringTokenizer( identifier, DOT );
		int numTokens = tokenizer.countTokens();
		String tokens[] = new String[numTokens];
		
		int tokenIndex = 0;
		while( tokenizer.hasMoreTokens() )
		    tokens[tokenIndex++] = tokenizer.nextToken();

		// Tokens beyond the third are ignored, so "s.t.c.x" keeps s, t and c; with no tokens, all
		// three fields stay null.
		if( numTokens >= 3 )
		{
			m_schemaName = tokens[0];
			m_qualifier = tokens[1];
			m_baseIdentifier = tokens[2];
		}
		else if( numTokens == 2 )
		{
			m_qualifier = tokens[0];
			m_baseIdentifier = tokens[1];
		}
		else if( numTokens == 1 )
		{
			m_baseIdentifier = tokens[0];
		}
	}
		
	boolean hasSchema()
	{
		return ( m_schemaName != null );
	}
	
	boolean hasQualifier()
	{
		return ( m_qualifier != null );
	}
	
	boolean isNonQualified()
	{
		return ! ( hasSchema() || hasQualifier() );
	}
	
	String getSchemaName()
	{
		return m_schemaName;
	}
	
	String getQualifiedName()
	{
		return m_qualifier;
	}
	
	String getBaseIdentifier()
	{
		return m_baseIdentifier;
	}
	
	/**
	 * If either side is unqualified, only base names are compared, so "c" matches both "t.c" and
	 * "s.t.c". "t.c" also matches "s.t.c", because schemas are compared only when both sides have
	 * one.
	 */
	boolean matchesName( Identifier thatIdentifier, QueryModel queryModel )
	{
		if( isNonQualified() || thatIdentifier.isNonQualified() )
			return QueryExprHelper.equalSQLIdentifiers( getBaseIdentifier(), 
							thatIdentifier.getBaseIdentifier(), queryModel );
	
		if( ! QueryExprHelper.equalSQLIdentifiers( getBaseIdentifier(), 
										thatIdentifier.getBaseIdentifier(), queryModel ) )
			return false;
		
		if( ! QueryExprHelper.equalSQLIdentifiers( getQualifiedName(), 
										thatIdentifier.getQualifiedName(), queryModel ) )
			return false;

		// schema names are compared only if both identifiers have one
		if( ! ( hasSchema() && thatIdentifier.hasSchema() ) )
			return true;

		return QueryExprHelper.equalSQLIdentifiers( getSchemaName(), 
										thatIdentifier.getSchemaName(), queryModel );
	}
	
	
}
