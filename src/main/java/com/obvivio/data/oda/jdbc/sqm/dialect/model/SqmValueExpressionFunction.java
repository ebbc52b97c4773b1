package com.obvivio.data.oda.jdbc.sqm.dialect.model;

import org.eclipse.datatools.connectivity.sqm.core.definition.DatabaseDefinition;
import org.eclipse.datatools.modelbase.sql.query.ValueExpressionFunction;

/**
 * An extension of ValueExpressionFunction model class.
 * Provides JDBC ODA specific support for converting a standard SQL function to its dialect-specific protocol,
 * for its argument values to be set via JDBC prepared-statement method calls.
 */
public interface SqmValueExpressionFunction extends ValueExpressionFunction
    {
    /**
     * Function name that SQL dialect supports equivalent support.
     */
    static String FUNCTION_MOD = "MOD";
    /**
     * These strings are the keys of both the dialect name map and the template map in the
     * implementation, so a function's name must match one of them exactly, case included, to be
     * converted.
     */
    static String FUNCTION_TRIM = "TRIM";
    static String FUNCTION_LTRIM = "LTRIM";
    static String FUNCTION_RTRIM = "RTRIM";
    static String FUNCTION_CEIL = "CEIL";
    static String FUNCTION_ROUND = "ROUND";
    static String FUNCTION_CHAR_LENGTH = "CHAR_LENGTH";
    static String FUNCTION_CURRENT_TIMESTAMP = "CURRENT_TIMESTAMP";
    /**
     * CURRENT_DATE and CURRENT_TIMESTAMP have no arguments, so a dialect mapping for them replaces
     * only the name.
     */
    static String FUNCTION_CURRENT_DATE = "CURRENT_DATE";

	/**
     * Returns an equivalent ValueExpressionFunction query expression compatible for
     * the specified database's SQL statement parsing protocol.
	 * @param dbDefn  a relational database definition that
     * corresponds to the SQL query expression
	 * @return  converted query expression in database-specific protocol
	 */
    ValueExpressionFunction convertToSQLDialectProtocol( DatabaseDefinition dbDefn );

}
