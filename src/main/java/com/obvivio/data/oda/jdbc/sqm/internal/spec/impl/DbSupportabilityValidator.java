package com.obvivio.data.oda.jdbc.sqm.internal.spec.impl;

import com.obvivio.data.oda.jdbc.sqm.dialect.DatabaseVendorType;
import com.obvivio.data.oda.jdbc.sqm.nls.Messages;

import java.sql.Types;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.spec.ExpressionArguments;
import org.eclipse.datatools.connectivity.oda.spec.ExpressionVariable;
import org.eclipse.datatools.connectivity.oda.spec.ValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.util.ValidatorUtil;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.ColumnValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.CombinedValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.CombinedValueExpressionOperator;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.FunctionValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.SimpleValueExpression;

/**
 * Validates ODA expressions for their support by the underlying database.
 */
public class DbSupportabilityValidator
{
	/**
	 * Names are matched exactly and case-sensitively against the function expression's name by
	 * canValidate.
	 */
	private static final String[] VALIDATING_FUNCTIONS = new String[]
	{		// also validate the data types of its arguments
			"MOD", //$NON-NLS-1$
			
			// informix doesn't support the use of LTRIM or RTRIM
			"LTRIM", //$NON-NLS-1$
			"RTRIM", //$NON-NLS-1$
			
			"CEIL",		// and also validate whether or not an argument with a 
						// digit-scale value other than "1" is used //$NON-NLS-1$
			"ROUND", //$NON-NLS-1$
	};
	
	/**
	 * sm_validatingFuncs represents the set of SQL functions that are
	 * validated for database support. It is lazily initialized.
	 */
	private static volatile Set<String> sm_validatingFuncs = null;
	
	/**
	 * Compared by reference with == below, so only this same Integer instance counts as unknown.
	 */
	private static final Integer UNKNOWN_ODA_DATA_TYPE = ValueExpression.UNKNOWN_ODA_DATA_TYPE;
	
	
	private QueryModel m_queryModel;
	
	/**
	 * Constructor.
	 * @param queryModel
	 */
	public DbSupportabilityValidator( QueryModel queryModel )
	{
		this.m_queryModel = queryModel;
	}

	/**
	 * An utility for caller to determine if a SQL function expression is
	 * applicable for syntax validation.
	 * 
	 * @param odaFuncExpr
	 *            an ValueExpression representation of the SQL function.
	 * @return a boolean to represent if advanced syntax validation is
	 *         applicable on the input.
	 */
	public static boolean canValidate( FunctionValueExpression odaFuncExpr )
	{
		String sqlFuncName = odaFuncExpr.getName();
		return getValidatingFunctions().contains( sqlFuncName );
	}

	/**
	 * Provides lazy initialization of the set of SQL functions that are
	 * validated for database support.
	 * 
	 * @return Set of SQL function names
	 */
	private static Set<String> getValidatingFunctions( )
	{
		// Double-checked lazy initialization; the volatile field is set only once the set is
		// filled inside the lock, so other callers never see it partly filled.
		if ( sm_validatingFuncs == null )
		{
			synchronized ( DbSupportabilityValidator.class )
			{
				if ( sm_validatingFuncs == null )
				{
					Set<String> validatingFuncs = new HashSet<String>( VALIDATING_FUNCTIONS.length );
					for ( int i = 0; i < VALIDATING_FUNCTIONS.length; i++ )
					{
						validatingFuncs.add( VALIDATING_FUNCTIONS[i] );
					}
					sm_validatingFuncs = validatingFuncs;
				}
			}
		}
		return sm_validatingFuncs;
	}
	
	/**
	 * Validates against an ODA SQL function expression, to determine if
	 * the underlying database supports the specific instance of the syntax of the
	 * expression.
	 * @param odaFuncExpr
	 * @throws OdaException
	 */
	public void validate( FunctionValueExpression odaFuncExpr )
		throws OdaException
	{
		// Without a query model no vendor is known, so every expression passes.
		if( m_queryModel == null )
			return;	// no supportability check to be done

		String sqlFuncName = odaFuncExpr.getName();
		// Function names not listed here pass without any check.
		try
		{
			if ( sqlFuncName.equals( "MOD" ) ) //$NON-NLS-1$
			{
				validateModExpr( odaFuncExpr );
			}
			else if ( sqlFuncName.equals( "LTRIM" ) || //$NON-NLS-1$
					  sqlFuncName.equals( "RTRIM" ) ) //$NON-NLS-1$
			{
				validateLRTrimDbSupport( odaFuncExpr );
			}
			else if ( sqlFuncName.equals( "CEIL" ) ) //$NON-NLS-1$
			{
				validateCeilExpr( odaFuncExpr );
			}
			else if ( sqlFuncName.equals( "ROUND" ) ) //$NON-NLS-1$
			{
				validateRoundExpr( odaFuncExpr );
			}
		}
		catch( OdaException ex )
		{
			// need to re-throw to ensure exception is thrown with the associated ValueExpression
			throw ValidatorUtil.newValueExprException( odaFuncExpr, ex );
		}
		
		// do nothing if no specific support validation needed
	}

	
	/**
	 * The first call with a null type checks only vendor-level support, so an unsupported vendor
	 * fails before any argument is resolved.
	 */
	private void validateModExpr( FunctionValueExpression odaFuncExpr )
		throws OdaException
	{
		// always fail validation, if the target database doesn't support Modulo function at all
		validateModDbSupport( null );
		
        ExpressionArguments funcArgs = odaFuncExpr.getArguments();
        int numArgs = funcArgs.valueCount();
        // Assertions may be disabled, in which case any argument count is looped over.
        assert( numArgs == 2 );
        ValueExpression argValueExpr;
        for( int i = 0; i < numArgs; i++ )
        {
	    	argValueExpr = funcArgs.getValueExpression( i );
	    	
	        // complicated expression dependency requires additional call from this point
	    	m_queryModel.resolveOdaDataType( argValueExpr ); 
        
	    	// validate the database support for the specific data types of the function parameters
	    	validateModDbSupport( argValueExpr.getOdaDataType() );
        }
	}
	
	/**
	 * Utility to validate if the target database supports the data type of the specified Modulo function argument. 
	 * @param argOdaDataType
	 * @throws OdaException
	 */
	private void validateModDbSupport( Integer argOdaDataType )
		throws OdaException
	{
	    DatabaseVendorType dbType = m_queryModel.getDatabaseVendorType();
	    // Without a vendor name nothing is rejected, not even MOD on SQL Server.
	    if( ! dbType.hasVendorName() )
	    	return;	// not enough data to perform any database support validation
	    
	    // SQL Server rejects MOD regardless of argument types.
	    if( dbType.isMSSQLServer() )
	    	throw new OdaException( Messages.bind( Messages.querySpec_NON_SUPPORTED_FUNCTION, 
	    									dbType.getVendorName(), "MOD" ) ); //$NON-NLS-1$
	    
	    if( argOdaDataType == null || argOdaDataType == UNKNOWN_ODA_DATA_TYPE )
	    	return;	// dataType not known, skip validation
	    
	    // verify if argument is an integer type
	    if( isInteger( argOdaDataType ) )
			return;	// validated successfully

	    // verify if argument is numeric-with-scale type and present in 
	    // one of the target database that supports Modulo over non-integer types
	    if( isNumericWithScale( argOdaDataType ) &&
	    	(dbType.isOracle() || dbType.isMySQL() ) )
	    	return;	// validated successfully
	    
	    // declare validation failed..
    	throw new OdaException( Messages.bind( Messages.querySpec_NON_SUPPORTED_FUNC_ARG_TYPE, 
    												dbType.getVendorName(), "MOD" ) ); //$NON-NLS-1$
	}
	
	/**
	 * Rejects LTRIM and RTRIM only when the vendor is Informix.
	 */
	private void validateLRTrimDbSupport( FunctionValueExpression odaFuncExpr )
		throws OdaException
	{
		// informix doesn't support the use of LTRIM or RTRIM
		DatabaseVendorType dbType = m_queryModel.getDatabaseVendorType();
		validateNonSupportedInformixFunction( odaFuncExpr, dbType );
	}

	/**
	 * On Informix CEIL always fails; elsewhere it passes only when the second argument is the
	 * literal number 1.
	 */
	private void validateCeilExpr( FunctionValueExpression odaFuncExpr )
		throws OdaException
	{
		// Informix doesn't support use of Ceiling function; 
		// also, validate the value of its digit-scale argument
		
		DatabaseVendorType dbType = m_queryModel.getDatabaseVendorType();
		validateNonSupportedInformixFunction( odaFuncExpr, dbType );
		
		// only if the second argument is set to 1,
		// is considered to be a database supported function usage
		ExpressionArguments funcArgs = odaFuncExpr.getArguments();
        int numArgs = funcArgs.valueCount();
        assert( numArgs == 2 );
        ValueExpression argValueExpr;
        // Only the argument at index 1 is examined; the break stops the loop after it, so a
        // non-literal or non-numeric second argument fails.
        for( int i = 1; i < numArgs; i++ )
        {
	    	argValueExpr = funcArgs.getValueExpression( i );
	    	if( i == 1 && argValueExpr instanceof SimpleValueExpression )
	    	{
	    		Object argValue = ((SimpleValueExpression)argValueExpr).getValue();
	    		if( argValue instanceof Number )
	    		{
	    			double doubleValue = ((Number)argValue).doubleValue();
	    			// Compared as a double, so 1, 1L and 1.0 all pass, while 2 fails.
	    			if( doubleValue == 1. )
	    				return;	// validated successfully
	    		}
	    	}
	    	break;
        }
	    	
    	// declare validation failed..
    	throw new OdaException( Messages.bind( Messages.querySpec_NON_SUPPORTED_FUNCTION, 
    											dbType.getVendorName(), odaFuncExpr.getName() ) );
	}
	
	private void validateRoundExpr( FunctionValueExpression odaFuncExpr )
		throws OdaException
	{
		// only the listed database types support the Round function
		DatabaseVendorType dbType = m_queryModel.getDatabaseVendorType();
		// Unlike the other checks, a vendor without a name is not skipped here and so is rejected.
		if( ! ( dbType.isDB2() ||
				dbType.isMSSQLServer() ||
				dbType.isInformix() ||
				dbType.isMySQL() ||
				dbType.isOracle() ||
				dbType.isPostgres() ) )
			throw new OdaException( Messages.bind( Messages.querySpec_NON_SUPPORTED_FUNCTION, 
					dbType.getVendorName(), odaFuncExpr.getName() ) );
	}
	
	private void validateNonSupportedInformixFunction( FunctionValueExpression odaFuncExpr, 
														DatabaseVendorType dbType )
		throws OdaException
	{
		if( ! dbType.hasVendorName() )
			return;	// not enough data to perform any database support validation
		
		if( dbType.isInformix() )	// non-supported database
			throw new OdaException( Messages.bind( Messages.querySpec_NON_SUPPORTED_FUNCTION, 
										dbType.getVendorName(), odaFuncExpr.getName() ) );
	}
	
	// no-op
	public static boolean canValidate( CombinedValueExpression odaCombinedExpr )
	{
		// currently, no specific supported validation on combined expressions
		return false;
	}

	public void validate( CombinedValueExpression odaCombinedExpr )
		throws OdaException
	{
		if( m_queryModel == null )
			return;	// no supportability check to be done

		CombinedValueExpressionOperator combinedOp = odaCombinedExpr.getCombinedOperator();
		try
		{
			validateCombinedOpDbSupport( combinedOp );
		}
		catch( OdaException ex )
		{
			// need to re-throw to ensure exception is thrown with the associated ValueExpression
			throw ValidatorUtil.newValueExprException( odaCombinedExpr, ex );
		}
		
		// do nothing if no specific database support validation needed
	}

	private void validateCombinedOpDbSupport( CombinedValueExpressionOperator combinedOp )
		throws OdaException
	{
		// currently no database-specific validation of combined operators
	}

	   
	private static boolean isInteger( Integer odaDataType )
	{
		if ( odaDataType == null || odaDataType == UNKNOWN_ODA_DATA_TYPE )
			return false;
		return ( odaDataType.intValue() == Types.INTEGER );
	}

	private static boolean isNumericWithScale( Integer odaDataType )
	{
		if ( odaDataType == null || odaDataType == UNKNOWN_ODA_DATA_TYPE )
			return false;
		
		int odaDataTypeCode = odaDataType.intValue();
		return ( odaDataTypeCode == Types.DOUBLE ||
				 odaDataTypeCode == Types.DECIMAL );
	}
	

	/**
	 * An utility for caller to determine if a SQL column expression is 
	 * applicable for support syntax validation.
	 * 
	 * @param colValueExpr
	 *            an ValueExpression representation
	 * @return a boolean to represent if advanced support syntax validation is
	 *         applicable on the input.
	 */
	public static boolean canValidate( ColumnValueExpression colValueExpr )
	{
		// Only references to result set columns of type Types.CLOB are picked for validation.
		if( colValueExpr.getVariableType() != ExpressionVariable.VariableType.RESULT_SET_COLUMN )
			return false;	// only intended for validation on expressions for a reference to a 
							// source output column expression
			
		// only validate if the resolved dataType is Types.CLOB (2005)
		Integer columnDataType = colValueExpr.getOdaDataType();
		return ( columnDataType != null &&
				 columnDataType.intValue() == Types.CLOB );
	}

	/**
	 * Validates against an ODA Column expression, to determine if the
	 * underlying database supports the specific data type of the column expression.
	 * 
	 * @param colValueExpr
	 * @throws OdaException
	 */
	public void validate( ColumnValueExpression colValueExpr )
		throws OdaException
	{
		if( m_queryModel == null )
			return;	// no supportability check to be done

		// Only Oracle rejects CLOB columns; all other vendors pass.
		if( ! m_queryModel.getDatabaseVendorType().isOracle() )
			return;	// currently, no specific supported validation on expressions other than for 
					// the use of Oracle CLOB
		// force (re-)resolution of the column expression's ODA data type,
		// to ensure any deferred column dataType mapping is now resolved
		m_queryModel.resolveOdaDataType( colValueExpr );

		// only raise exception if dataType is CLOB
		Integer columnDataType = colValueExpr.getOdaDataType();
		if( columnDataType != null &&
		    columnDataType.intValue() == Types.CLOB )
			throw new OdaException( Messages.bind( Messages.querySpec_UNSUPPORTED_FILTER_TYPE, 
									m_queryModel.getDatabaseVendorType(), "CLOB" ) ); //$NON-NLS-1$
	}
}
