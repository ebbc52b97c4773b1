package com.obvivio.data.oda.jdbc.sqm.dialect;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.datatools.connectivity.sqm.core.definition.DatabaseDefinition;

/**
 * Helper class to perform validations of a given SQL identifier string,
 * and its conversions into a specific database protocol format.
 */

public class SQLDialectNameHelper
{
	/** List of Oracle-specific keywords; 
	 * used to check for cases where an identifier may need to be delimited.
	 */
	private static final List<String> ORACLE_SUPPLEMENT_KEYWORDS =
        Arrays.asList( new String[]
	{ "VARCHAR2" //$NON-NLS-1$
	} );

	
	/**
	 * Private constructor to prevent class instantiation.
	 */
	private SQLDialectNameHelper()
	{
	}
		
    /**
     * Converts the specified identifier to a valid identifier format, as
     * defined by the database of the specified database definition object.
     * The identifier is not modified if it is already delimited.
     * Reserved keywords of the target database are delimited.
     * For Informix and PostgreSQL, unquoted identifiers in all upper case are
     * delimited, with any embedded quote characters escaped, so that they are
     * treated as case sensitive; e.g. unquoted T1 is transformed to "T1".
     * @param identifier    the identifier, may not be in a valid Sql format
     * @param quoteString   the string used as quote on this identifier
     * @param dbDefn        the database definition object of the target dialect;
     *                      to convert the identifier to
	 * @return String containing the identifier in Sql format
     */
    static String convertIdentifierToSQLFormat( String identifier, String quoteString, DatabaseDefinition dbDefn )
    {
        // Null, blank and already-quoted identifiers pass through unchanged. For example, with
        // quote " the identifier "T1" is returned as is.
        if( ! hasValue( identifier ) || isDelimited( identifier, quoteString )  )
            return identifier;  // no conversion needed

        // Check if the given identifier is a reserved sql keyword, but not in delimited format
        if( isReservedKeyword( identifier, dbDefn ) )
        {
            // Keywords are trimmed before quoting, so " varchar2 " on Oracle becomes "varchar2"
            // with the original case kept.
            return addDelimiter( identifier.trim( ), quoteString );
        }
        
		DatabaseVendorType dbType = new DatabaseVendorType( dbDefn );
        // An identifier with no letters, such as "123", equals its own upper case, so it is also
        // quoted for these vendors.
        if( ( dbType.isInformix( ) || dbType.isPostgres( ) ) && isUpperCase( identifier ) )
            return addDelimiterEscapingLiterals( identifier, quoteString );
        
        // Mixed-case or lower-case identifiers, and all identifiers for other vendors, pass
        // through untrimmed.
        return identifier;
    }
	
	/*
	 * Gets the flag value to indicate whether the given SQL identifier string
	 * is a database-specific reserved keyword.
	 */
	private static boolean isReservedKeyword( String tokenName, DatabaseDefinition dbDefn )
	{
		// Without a database definition, no identifier is treated as a keyword.
		boolean isKeyword = false;
		if( dbDefn != null )
		{	
	        // Matching ignores case and surrounding spaces, since the keyword list holds
	        // upper-case entries.
	        String nameStr = tokenName.trim( ).toUpperCase( );
	        isKeyword = getDelimitableSQLKeywords( dbDefn ).contains( nameStr );
		}
        return isKeyword;
	}

	/*
	 * Returns the list of reserved SQL keywords for a given database definition object.
	 */
	private static List<String> getDelimitableSQLKeywords( DatabaseDefinition dbDefn )
	{
		DatabaseVendorType dbType = new DatabaseVendorType( dbDefn );
		if( dbType.isOracle( ) )
			return ORACLE_SUPPLEMENT_KEYWORDS;
        // Only Oracle has supplementary keywords; every other vendor gets an empty, immutable
        // list.
        return Collections.emptyList();
	}
	
    /*
     * Returns true if the identifier contains all uppercase, false otherwise. 
     */
    private static boolean isUpperCase( String identifier )
    {
        return identifier.toUpperCase( ).equals( identifier );
    }
    
    /*
     * Returns true if the identifier is prepended and appended with quoteString. 
     */
    private static boolean isDelimited( String sqlIdentifier, String quoteString )
    {
    	// A single quote character alone counts as delimited, since it both starts and ends with
    	// the quote. An empty quoteString makes every identifier count as delimited.
    	return sqlIdentifier.startsWith(quoteString) && sqlIdentifier.endsWith(quoteString);
    }
    
    /*
     * Returns the SQL identifier prepended and appended with delimiter quoteString. 
     */
    private static String addDelimiter( String sqlIdentifier, String quoteString )
    {
    	return quoteString + sqlIdentifier + quoteString ;
    }
    
    /*
     * Escape the delimiter literal if any, then return SQL identifier delimited by quoteString. 
     * Eg. for a column s"cou" must be sent to a dbms/driver as "s""cou""".
     */
    private static String addDelimiterEscapingLiterals( String sqlIdentifier, String quoteString )
    {
    	return addDelimiter( escapeLiteralQuoteChar( sqlIdentifier, quoteString ), quoteString );
    }
    
    /*
     * Escape the delimiter literal, eg s"col" is to be escaped to s""col""
     */
    private static String escapeLiteralQuoteChar( String sqlIdentifier,	String quoteString )
    {
    	// not likely this method will be called if no delimiter exists in sqlIdentifier
        boolean containsDelimiters = sqlIdentifier.indexOf( quoteString ) > -1;
        // With no quote characters there is nothing to escape.
        if( ! containsDelimiters )
        	return sqlIdentifier;
        
        // An already delimited identifier is returned unescaped to avoid doubling its outer
        // quotes.
        if( isDelimited( sqlIdentifier, quoteString ) )
        	return sqlIdentifier;
        
        // Escaping is done only for single-character quotes; longer quote strings leave the text
        // as is.
        if( quoteString.length( ) > 1 )
        	return sqlIdentifier; // assume quote string of 1 char
        
        char quoteChar = quoteString.charAt( 0 );
    	StringBuffer sqlIdentSB = new StringBuffer( sqlIdentifier );
    	for( int i = 0; i < sqlIdentSB.length( ) ; i++ )
    	{
    		if( sqlIdentSB.charAt( i ) == quoteChar )
    		{
    			// The quote is doubled in place, so the buffer grows by one character each time.
    			// For example, s"c becomes s""c.
    			sqlIdentSB.insert( i, quoteChar );
    			// This skips the inserted copy, so the loop does not see the same quote again and
    			// loop forever.
    			i++;		// skip past the delimiter char that was just added
    		}
    	}
        return sqlIdentSB.toString();
    }
    
	/**
	 * Gets the flag value to indicate whether a given string is not null and
	 * contains non-white space characters.
     * @param stringValue  the string to check
	 * @return	true if not null and contains non-white space characters
	 */
	static boolean hasValue( String stringValue )
	{
		// Strings made only of whitespace count as having no value.
		return stringValue != null && stringValue.trim( ).length( ) > 0; 
	}

}
