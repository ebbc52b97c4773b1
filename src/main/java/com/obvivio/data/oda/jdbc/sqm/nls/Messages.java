/*
 * Holds the message texts for the query model, SQM query execution and query specification code as
 * public static strings, filled in once when the class is initialized. The static block passes the
 * bundle name and this class to Eclipse NLS, which loads the matching properties resource and
 * assigns each entry to the field of the same name. Callers read the fields directly, and the
 * private constructor keeps the class from being instantiated from outside.
 */
package com.obvivio.data.oda.jdbc.sqm.nls;

import org.eclipse.osgi.util.NLS;

/**
 * SQM Query Builder's NLS resource bundle
 */
public class Messages extends NLS
{
	/**
	 * Base name of the properties resource that NLS looks up. The marker tells externalization
	 * tools to skip this literal. Moving the package or renaming the properties file means
	 * updating this string.
	 */
	private static final String BUNDLE_NAME = "com.obvivio.data.oda.jdbc.sqm.nls.messages";//$NON-NLS-1$

	// DTE data query model messages
	public static String queryModel_UNABLE_PARSE_QUERY;
	/**
	 * Fields stay public, static and non-final so NLS can assign them by reflection during
	 * initialization.
	 */
	public static String queryModel_UNSUPPORTED_QUERY_TYPE;
	public static String queryModel_UNSUPPORTED_SELECT_QUERY_TYPE;
	public static String queryModel_INVALID_SELECT_QUERY_STATE;
	public static String queryModel_UNSUPPORTED_COMPOSITE_EXPR;
	
	// SQM query messages
	public static String sqmQuery_EXEC_QUERY_SPEC_FAILED;
	public static String sqmQuery_MISSING_INPUT_PARAM_VALUE;
	public static String sqmQuery_MISSING_ATOMIC_QUERY;
	public static String sqmQuery_NO_DB_PROFILE;

	// query specification builder messages
	public static String querySpec_INVALID_SPEC_PARAM_COUNT;
	public static String querySpec_INVALID_CACHED_PARAM_VALUES;
	public static String querySpec_INCOMPATIBLE_QUERY_QUALIFIER;
	public static String querySpec_UNEXPECTED_QUERY_QUALIFIER;
	public static String querySpec_NO_TABLE_REF_FOUND;
	public static String querySpec_DIFF_JOINED_TABLES_IN_QUERY;
	public static String querySpec_UNEXPECTED_JOINED_TABLE;
	public static String querySpec_MULTI_JOINED_TABLES_IN_QUERY;
	public static String querySpec_NESTED_JOINED_TABLES_IN_QUERY;
	public static String querySpec_INVALID_FUNC_ARG;
	public static String querySpec_NON_SUPPORTED_FUNC_ARG_TYPE;
	public static String querySpec_INCONSISTENT_JOIN_TABLE_REFS;
	public static String querySpec_DIFF_JOIN_COND_IN_QUERY;
	public static String querySpec_NO_DISTINCT_JOIN_TABLE_REF;
	public static String querySpec_NO_JOIN_COLUMN_REF_FOUND;
	public static String querySpec_UNSUPPORTED_JOIN_COMPARE_OPERATOR;
	public static String querySpec_UNSUPPORTED_JOIN_TYPE;
	public static String querySpec_COMPLEX_JOINED_TABLES_IN_QUERY;
	public static String querySpec_COMPLEX_JOIN_COND_IN_QUERY;
	public static String querySpec_EXISTING_GROUPBY_SQL;
	public static String querySpec_PROJ_AGGR_EXPR_NOT_FOUND;
	public static String querySpec_COMPOSITE_OR_COND_NOT_SUPPORTED;
	public static String querySpec_UNSUPPORTED_FILTER_TYPE;
	public static String querySpec_INVALID_VALID_EXPR_DATA_TYPE;
	public static String querySpec_AGGR_FUNC_CANNOT_INCL_NULLS;
	public static String querySpec_COUNT_CONFLICT_ATTRS;
	public static String querySpec_INVALID_AGGR_VARIABLE;
	public static String querySpec_INVALID_COLUMN_ORDINAL;
	public static String querySpec_INVALID_COLUMN_IDENTIFIER;
	public static String querySpec_UNRESOLVED_COLUMN;
	public static String querySpec_INVALID_COLUMN_VARIABLE;
	public static String querySpec_INVALID_COLUMN_SORT_SPEC;
	public static String querySpec_UNABLE_MERGE_DIFF_JOIN_TYPES;
	public static String querySpec_UNABLE_MERGE_DIFF_JOINED_TABLES;
	public static String querySpec_UNABLE_MERGE_COMPLEX_JOINED_TABLES;
	public static String querySpec_UNABLE_MERGE_DIFF_JOIN_COND;
	public static String querySpec_UNABLE_MERGE_GROUPBY_QUERY;
	public static String querySpec_UNABLE_MERGE_EXIST_JOIN_COND;
	public static String querySpec_INVALID_COMBINED_OPERATOR;
	public static String querySpec_NON_SUPPORTED_COMBINED_OP;
	public static String querySpec_NON_SUPPORTED_FUNCTION;
	public static String querySpec_INCOMPATIBLE_JOIN_DATA_TYPES;
	
	// other messages
	public static String sortSpecHelper_INVALID_SORT_COLUMN;

	/**
	 * Runs when the class is initialized, so the fields are filled before any caller can read
	 * them.
	 */
	static
	{
		NLS.initializeMessages( BUNDLE_NAME, Messages.class );
	}

	/**
	 * Default constructor
	 */
	private Messages( )
	{
	}
}
