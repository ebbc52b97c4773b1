package com.obvivio.data.oda.jdbc.sqm.internal.spec.impl;

import com.obvivio.data.oda.jdbc.sqm.nls.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.data.oda.jdbc.dbprofile.impl.SQLDataTypeUtility;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.spec.ExpressionVariable;
import org.eclipse.datatools.connectivity.oda.spec.ValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.manifest.VariableRestrictions;
import org.eclipse.datatools.connectivity.oda.spec.result.ColumnIdentifier;
import org.eclipse.datatools.connectivity.oda.spec.util.ValidatorUtil;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.ColumnValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.CombinedValueExpressionOperator;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.SimpleValueExpression;
import org.eclipse.datatools.connectivity.oda.util.manifest.ManifestExplorer;
import org.eclipse.datatools.modelbase.sql.datatypes.DataType;
import org.eclipse.datatools.modelbase.sql.query.QueryExpressionBody;
import org.eclipse.datatools.modelbase.sql.query.QueryExpressionRoot;
import org.eclipse.datatools.modelbase.sql.query.QuerySearchCondition;
import org.eclipse.datatools.modelbase.sql.query.QuerySelect;
import org.eclipse.datatools.modelbase.sql.query.QuerySelectStatement;
import org.eclipse.datatools.modelbase.sql.query.QueryStatement;
import org.eclipse.datatools.modelbase.sql.query.QueryValueExpression;
import org.eclipse.datatools.modelbase.sql.query.ResultColumn;
import org.eclipse.datatools.modelbase.sql.query.SQLQueryModelFactory;
import org.eclipse.datatools.modelbase.sql.query.SQLQueryObject;
import org.eclipse.datatools.modelbase.sql.query.TableExpression;
import org.eclipse.datatools.modelbase.sql.query.TableJoined;
import org.eclipse.datatools.modelbase.sql.query.TableReference;
import org.eclipse.datatools.modelbase.sql.query.ValueExpressionColumn;
import org.eclipse.datatools.modelbase.sql.query.ValueExpressionCombined;
import org.eclipse.datatools.modelbase.sql.query.ValueExpressionCombinedOperator;
import org.eclipse.datatools.modelbase.sql.query.ValueExpressionFunction;
import org.eclipse.datatools.modelbase.sql.query.ValueExpressionNested;
import org.eclipse.datatools.modelbase.sql.query.ValueExpressionSimple;
import org.eclipse.datatools.modelbase.sql.query.ValueExpressionVariable;
import org.eclipse.datatools.modelbase.sql.query.helper.StatementHelper;
import org.eclipse.datatools.modelbase.sql.query.helper.TableHelper;
import org.eclipse.datatools.modelbase.sql.query.helper.ValueExpressionHelper;
import org.eclipse.datatools.modelbase.sql.query.impl.SQLQueryModelFactoryImpl;
import org.eclipse.datatools.modelbase.sql.query.util.SQLQuerySourceFormat;
import org.eclipse.datatools.sqltools.parsers.sql.query.SQLQueryParserFactory;

/**
 * Provides utility functionality for creating and inspecting query object model instances.
 */
public class QueryExprHelper
{

	/** Default sql delimited identifier quote */
	static final char DEFAULT_DELIMITED_IDENTIFIER_QUOTE = StatementHelper.DELIMITED_IDENTIFIER_QUOTE;
	
	/** literal quotes */
	private static final char SINGLE_QUOTE = '\'';
	private static final char DOUBLE_QUOTE = '"';
	
	private static String sm_className = QueryExprHelper.class.getName();
    private static Logger sm_logger = Logger.getLogger( sm_className ); 

    // cache the factory instances
    private static SQLQueryModelFactory sm_modelFactory = null;
    private static SQLQueryParserFactory sm_parserFactory = null;
    
    /** 
     * mapping of ODA spec combined value expression Id to eclipse driver model combined operator
     */
    private static volatile Map<String, ValueExpressionCombinedOperator> sm_exprCombinedOperators = null;
    
	static QuerySelectStatement castAsQuerySelectStatement( QueryStatement queryStmt )
	{
	    if( ! (queryStmt instanceof QuerySelectStatement) )
	    {
	        return null;
	    }
	    
	    return (QuerySelectStatement) queryStmt;
	}
	
	/**
	 * Returns the underlying select query expression from the given query select statement, if any.
	 * @param queryStmt     a query statement
	 */
	static QuerySelect getQuerySelect( QueryStatement queryStmt )
	{
	    QuerySelectStatement selectStmt = castAsQuerySelectStatement( queryStmt );
	    return getQuerySelect( selectStmt );
	}

	/**
	 * Returns the underlying select query expression from the given query select statement, if any.
	 * @param selectStmt     a query select statement
	 */
	static QuerySelect getQuerySelect( QuerySelectStatement selectStmt )
	{
        // only supports a select query expression type
	    QueryExpressionBody queryExpr = getQueryExpr( selectStmt );
	    if( queryExpr instanceof QuerySelect )
	    {
	        return (QuerySelect) queryExpr;
	    }

        return null;
	}

	static QueryExpressionBody getQueryExpr( QuerySelectStatement selectStmt )
	{
	    if ( selectStmt == null )
        {
            return null;
        }
        QueryExpressionRoot qRoot = selectStmt.getQueryExpr();
        return (qRoot != null) ? qRoot.getQuery() : null;
	}
	
    static String getFormattedBaseIdentifier( String sqlIdentifier, QueryModel queryModel )
    {
        // For a qualified name only the base part after the last qualifier is formatted. Example:
        // T.col yields just the formatted col.
        Identifier idHelper = new Identifier( sqlIdentifier );
        
        return idHelper.hasQualifier() ? convertSQLIdentifierToCatalogFormat( idHelper.getBaseIdentifier(), queryModel )
                                       : convertSQLIdentifierToCatalogFormat( sqlIdentifier, queryModel );
    }
    
    static ValueExpressionColumn findColumnExpression( ColumnIdentifier columnIdentifier,
                                                        QueryModel queryModel )
    {
        List<ResultColumn> matchingColumns = ResultSpecHelper.findResultColumnsFromSelectClause( columnIdentifier, queryModel );
        // A single select-clause match is taken directly only when it is a plain column. A
        // computed result column falls through to the FROM-clause search by name, so this method
        // may return null where findQueryExpression returns the expression.
        if( matchingColumns.size() == 1 && matchingColumns.get(0).getValueExpr() instanceof ValueExpressionColumn )
        {
            return (ValueExpressionColumn) matchingColumns.get(0).getValueExpr();
        }

        // Column numbers refer only to the select list, so a number that did not match there
        // cannot be found in the FROM clause.
        if( columnIdentifier.isIdentifiedByNumber() )
        {
            return null;    // column not found
        }

        // find the matching column expression from the query's from clause
        if( columnIdentifier.hasNameExpression() )
        {
            return findTableColumnExpression( columnIdentifier.getNameExpression(), queryModel );            
        }
        
        return null;
    }

    static QueryValueExpression findQueryExpression( ColumnIdentifier columnIdentifier,
                                                            QueryModel queryModel )
    {
        List<ResultColumn> matchingColumns = ResultSpecHelper.findResultColumnsFromSelectClause( columnIdentifier, queryModel );
        // Exactly one match is required; zero or several select-clause matches fall back to a name
        // lookup in the FROM clause.
        if( matchingColumns.size() == 1 )
        {
            return matchingColumns.get(0).getValueExpr();
        }

        if( columnIdentifier.isIdentifiedByNumber() )
        {
            return null;    // column not found
        }

        // find the matching column expression from the query's from clause
        if( columnIdentifier.hasNameExpression() )
        {
            return findTableColumnExpression( columnIdentifier.getNameExpression(), queryModel );            
        }
        
        return null;
    }

    private static ValueExpressionColumn findTableColumnExpression( String columnIdentifierExpr,
            QueryModel queryModel )
    {
        TableExpression columnTableExpr = findTableExpressionForColumnIdentifier( columnIdentifierExpr, queryModel );
        if( columnTableExpr != null )
        {
            // Only the base part of a qualified name, in catalog format, is used to look up the
            // column within the table already found.
            String formattedColumnName = getFormattedBaseIdentifier( columnIdentifierExpr, queryModel );
            return TableHelper.getColumnExpressionForName( columnTableExpr, formattedColumnName );
        }
        
        return null;
    }

    private static QueryValueExpression copyColumnExpression( ColumnIdentifier columnIdentifier, QueryModel queryModel )
    {
        QueryValueExpression foundValueExpr = findQueryExpression( columnIdentifier, queryModel );
        return copyQueryExpression( foundValueExpr );
    }

    public static QueryValueExpression copyQueryExpression( QueryValueExpression valueExpr )
    {
        if ( valueExpr == null )
        {
            return null;
        }
        
        QueryValueExpression newValExpr = null;
        if( valueExpr instanceof ValueExpressionColumn )
        {
            newValExpr = createValueExpressionColumn( (ValueExpressionColumn) valueExpr );
        }
        else
        {
            // TODO - refactor to create appropriate value-expr type without having to clone
            // Can an ExpressionContainer be created and reused in other query structures?

            newValExpr = cloneValueExpression( valueExpr );
        }
        
        return newValExpr;
    }

    static ValueExpressionColumn createValueExpressionColumn( ValueExpressionColumn oldValExpr )
    {
        // QueryLib's on-demand creation of underlying table gets in the way;
        // clones the oldValExpr's table expr, in addition to column expression
        ValueExpressionColumn colExpr = getModelFactory().createValueExpressionColumn();
        
        if ( oldValExpr != null )
        {
            colExpr.setName( oldValExpr.getName() );

            // a value-expr may have table expr for which the name is already set;
            // if so, set it
            if ( oldValExpr.getParentTableExpr() != null )
            {
                colExpr.setTableExpr( oldValExpr.getParentTableExpr() );
            }
            else if ( oldValExpr.getTableExpr() != null )
            {
                colExpr.setTableExpr( oldValExpr.getTableExpr() );
            }
            // The data type is copied rather than shared, so the new column does not take over the
            // old column's type object.
            colExpr.setDataType( ValueExpressionHelper.copyDataType(oldValExpr.getDataType()) );
            colExpr.setTableInDatabase( oldValExpr.getTableInDatabase() );
            
            if ( colExpr.getTableExpr() == null )
            {
                colExpr.setTableExpr( oldValExpr.getTableInDatabase() );
            }
        }
        
        return colExpr;
    }    

    static QueryValueExpression createValueExpression( ExpressionVariable variable, QueryModel queryModel ) throws OdaException
    {
        return queryModel.parse( variable.getValueExpression() );    
    }
    
    static QueryValueExpression convertColumnValueExpression( ColumnValueExpression odaColumnValueExpr,
                                                                QueryModel queryModel )
       throws OdaException
    {
        ColumnIdentifier columnIdentifier = odaColumnValueExpr.getColumnReference();
        
        // This call may rewrite the column identifier's name expression or clear its query
        // qualifier, so the check below and the copy that follows see the resolved form.
        QueryModel queryQualifierModel = resolveColumnName( columnIdentifier, queryModel );   // resolve absent/undetermined query qualifier
        // Rejection applies only to combining queries whose qualifier resolves to a model that is
        // not a compatible copy of this one; all other cases fall through to normal column
        // resolution.
        if ( columnIdentifier.hasQueryQualifier() && 
             queryQualifierModel != null &&
             queryModel.isCombiningQuery() &&
             ! queryQualifierModel.isCompatibleCopy( queryModel ) )
        {
            // reject unsupported case where query qualifier references a different query model
            // that is not under the combining query's scope of reference
            throw new OdaException( Messages.bind(Messages.querySpec_INCOMPATIBLE_QUERY_QUALIFIER, columnIdentifier) );
        }
        
        QueryValueExpression columnExpr = copyColumnExpression( columnIdentifier, queryModel );
        if( columnExpr != null )
        {
            Integer odaDataType;    // resolves the data type for script pass thru columns and expressions
            
            // A caller-supplied ODA type is never overwritten. Only a missing type is filled in
            // from the model's data type, and that value is stored back on the ODA expression as a
            // side effect.
            if( odaColumnValueExpr.getOdaDataType() == null )
            {
                odaDataType = toOdaDataType( columnExpr.getDataType() );
                odaColumnValueExpr.setOdaDataType( odaDataType );
            }
            return columnExpr;  // return early      
        }
        
        // unable to resolve to a query column expr
        if( ! queryModel.isConnected() && columnIdentifier.hasNameExpression() )
        {
            // for disconnected query mode, save column identifier as a simple expr
            String columnExprText = columnIdentifier.getNameExpression();
            String formattedColumnIdentifier = convertSQLIdentifierToCatalogFormat( columnExprText, queryModel );
            return createValueExpressionSimple( formattedColumnIdentifier, null );
        }
        throw new OdaException( Messages.bind( Messages.querySpec_UNRESOLVED_COLUMN, columnIdentifier ) );
    }
    
    static QueryValueExpression createValueExpressionNested( QueryValueExpression nestedValueExpr )
    {
        ValueExpressionNested nestedExpr = getModelFactory().createValueExpressionNested();
        nestedExpr.setNestedValueExpr( nestedValueExpr );
        return nestedExpr; 
    }

    static QueryValueExpression createValueExpressionCombined( CombinedValueExpressionOperator odaCombinedOp,
                                                            QueryValueExpression leftValueExpr,
                                                            QueryValueExpression rightValueExpr )
    {
        ValueExpressionCombined combinedValueExpr = getModelFactory().createValueExpressionCombined();
        // The operator literal may be null for an unsupported Id. Callers are expected to validate
        // the operator first.
        combinedValueExpr.setLeftValueExpr( leftValueExpr );
        combinedValueExpr.setRightValueExpr( rightValueExpr );

        // N.B. Maps to model's literal combined operator, to workaround its
        // EMF extension model enum implementation that presently requires specifying its literal
        combinedValueExpr.setCombinedOperator( getExpressionCombinedOperator( odaCombinedOp ) ); 

        return combinedValueExpr;
    }

    private static ValueExpressionCombinedOperator getExpressionCombinedOperator( 
            CombinedValueExpressionOperator odaCombinedOp )
    {
        // Lazily built with double-checked locking. The volatile map is set only once it is
        // filled, so the unsynchronized first check never sees it partly filled.
        if( sm_exprCombinedOperators == null )
        {
            synchronized( QueryExprHelper.class )
            {
                if( sm_exprCombinedOperators == null )  // double check for thread safety
                {
                    // initialize the hash map lazily
                    Map<String, ValueExpressionCombinedOperator> exprCombinedOperators =
                            new HashMap<String, ValueExpressionCombinedOperator>(5);
    
                    // standard expression combined operators, keyed by Id
                    exprCombinedOperators.put( "Add", //$NON-NLS-1$
                            ValueExpressionCombinedOperator.ADD_LITERAL );
                    exprCombinedOperators.put( "Subtract", //$NON-NLS-1$
                            ValueExpressionCombinedOperator.SUBTRACT_LITERAL );
                    exprCombinedOperators.put( "Multiply", //$NON-NLS-1$
                            ValueExpressionCombinedOperator.MULTIPLY_LITERAL );
                    exprCombinedOperators.put( "Divide", //$NON-NLS-1$
                            ValueExpressionCombinedOperator.DIVIDE_LITERAL );
                    exprCombinedOperators.put( "Concatenate", //$NON-NLS-1$
                            ValueExpressionCombinedOperator.CONCATENATE_LITERAL );
                    sm_exprCombinedOperators = exprCombinedOperators;
                }
            }
        }
        
        // An operator Id outside the five keys returns null.
        // validateCombinedValueExpressionOperator turns that null into an error.
        return sm_exprCombinedOperators.get( odaCombinedOp.getId() );
    }
    
    static QueryValueExpression cloneValueExpression( QueryValueExpression valueExpr )
    {
        // clone the underlying model elements
        QueryValueExpression copy = ValueExpressionHelper.cloneQueryValueExpression( valueExpr );
        
        // see if the cloned value-expr has the original table reference
        copyDatabaseTableReference( valueExpr, copy );
        return copy;
    }
    
    private static void copyDatabaseTableReference( QueryValueExpression fromValueExpr, QueryValueExpression toValueExpr )
    {
        if( fromValueExpr instanceof ValueExpressionColumn )
        {
            if( toValueExpr instanceof ValueExpressionColumn )
            {
                // initialize the column's table reference
                copyColumnDatabaseTableReference( (ValueExpressionColumn) fromValueExpr, (ValueExpressionColumn) toValueExpr );
            }
        }
        else if( fromValueExpr instanceof ValueExpressionSimple )
        {
            return;   // no table reference is expected for a simple-expr
        }
        else if( fromValueExpr instanceof ValueExpressionCombined )
        {
            // When the clone's shape differs from the source, the walk stops silently for that
            // branch; mismatched trees are left as cloned.
            if( ! ( toValueExpr instanceof ValueExpressionCombined ) )
            {
                return;
            }
            ValueExpressionCombined fromCombinedExpr = (ValueExpressionCombined) fromValueExpr;
            ValueExpressionCombined toCombinedExpr = (ValueExpressionCombined) toValueExpr;
            
            // recursive check of nested left and right value-expr
            copyDatabaseTableReference( fromCombinedExpr.getLeftValueExpr(), toCombinedExpr.getLeftValueExpr() );
            copyDatabaseTableReference( fromCombinedExpr.getRightValueExpr(), toCombinedExpr.getRightValueExpr() );
        }
        else if( fromValueExpr instanceof ValueExpressionNested )
        {
            if( ! ( toValueExpr instanceof ValueExpressionNested ) )
            {
                return;
            }
            
            // recursive check of nested expr
            copyDatabaseTableReference( ((ValueExpressionNested) fromValueExpr).getNestedValueExpr(),
                                ((ValueExpressionNested) toValueExpr).getNestedValueExpr() );
        }
        else if( fromValueExpr instanceof ValueExpressionFunction )
        {
            if( ! ( toValueExpr instanceof ValueExpressionFunction ) )
            {
                return;
            }
            
            // recursive check of nested function args
            List<QueryValueExpression> fromFuncArgs = ((ValueExpressionFunction) fromValueExpr).getParameterList();
            List<QueryValueExpression> toFuncArgs = ((ValueExpressionFunction) toValueExpr).getParameterList();
            // Function arguments are paired by position. Lists of different length, or an empty or
            // null list, are skipped entirely.
            if( fromFuncArgs == null || fromFuncArgs.isEmpty() ||
                toFuncArgs == null || fromFuncArgs.size() != toFuncArgs.size() )
            {
                return;
            }
            Iterator<QueryValueExpression> toFuncArgsIter = toFuncArgs.iterator();
            for( QueryValueExpression fromFuncArg : fromFuncArgs )
            {
                copyDatabaseTableReference( fromFuncArg, toFuncArgsIter.next() );
            }
        }
    }
    
    static void copyColumnDatabaseTableReference( ValueExpressionColumn fromColumnExpr, ValueExpressionColumn toColumnExpr )
    {
        toColumnExpr.setTableInDatabase( fromColumnExpr.getTableInDatabase() );
        
        // both column exprs should normally refer to same table expr
        toColumnExpr.setTableExpr( fromColumnExpr.getTableInDatabase() );   
    }
    
    public static ValueExpressionSimple createValueExpressionSimple( String formattedIdentifier, 
                                                                    String dataTypeName )
    {
        ValueExpressionSimple simpleExpr = getModelFactory().createValueExpressionSimple();
        simpleExpr.setValue( formattedIdentifier );
        // A missing type name defaults to VARCHAR.
        if( dataTypeName == null )
        {
            // TODO - needs a much better default type?
            dataTypeName = "VARCHAR";
        }
        simpleExpr.setDataType( getParserFactory().createDataType( dataTypeName ) );
        return simpleExpr;
    }
    
    static ValueExpressionVariable createValueExpressionVariable( String varName, 
                                                                String dataTypeName )
    {
        ValueExpressionVariable varExpr = getModelFactory().createValueExpressionVariable();
        varExpr.setName( varName );
        if( dataTypeName == null )
        {
            // TODO - needs a much better default type?
            dataTypeName = "VARCHAR";
        }
        varExpr.setDataType( getParserFactory().createDataType( dataTypeName ) );
        return varExpr;
    }
        
    public static ValueExpressionFunction createValueExpressionFunction( String funcName,
                                                                        List<QueryValueExpression> args,
                                                                        QueryModel queryModel )
    {
        ValueExpressionFunction varExprFunc = getModelFactory().createValueExpressionFunction();
        
        // check for special registers, whose names are not formatted
        varExprFunc.setSpecialRegister( isSpecialRegisterFunction( funcName ) );    

        if( ! varExprFunc.isSpecialRegister() )
        {
            // format the function name
            funcName = convertSQLIdentifierToCatalogFormat( funcName, queryModel );
        }
        // TODO - revisit for merging with StatementHelper
        // TODO - validate funcName ?
        varExprFunc.setName( funcName );
        
        // copy thru the argument value exprs
        if( args != null )
        {
            // The argument expressions are added as they are, not copied.
            for( QueryValueExpression arg : args )
            {
                varExprFunc.getParameterList().add( arg );
            }
        }
        
        return varExprFunc;
    }
    
    private static boolean isSpecialRegisterFunction( String funcName )
    {
        return "CURRENT_TIMESTAMP".equals( funcName ) || //$NON-NLS-1$
                "CURRENT_DATE".equals( funcName );  //$NON-NLS-1$
    }
    
    static List<TableReference> getFromClauseTableReferences( QueryStatement queryStmt )
    {
        QuerySelect querySelect = getQuerySelect( queryStmt );
        if( querySelect == null )
        {
            return Collections.emptyList();
        }
        
        return querySelect.getFromClause();
    }
    
	/**
	 * Compares if the given two SQL identifiers are lexically equal,
	 * after normalizing each identifier to the catalog's uniform case and format.
	 * @param ident1    a SQL identifier
	 * @param ident2    a SQL identifier
	 * @param queryModel    the current model whose metadata info provides the catalog format service
	 * @return  true if equal, false otherwise
	 */
	static boolean equalSQLIdentifiers( String ident1, 
	                                    String ident2,
	                                    QueryModel queryModel )
	{
	    char delimiter = getDelimitedIdentifierQuote( queryModel );
	    return StatementHelper.equalSQLIdentifiers( ident1, ident2, delimiter );
	}
	
	/**
	 * Add required quoting for the given literal string, if it is not already quoted.
    * @param literalValue       a literal string value, in SQL string literal or delimited identifier form
    * @param queryModel    the current model whose metadata info provides the catalog format service
    * @return string literal
	 */
	static String addsLiteralQuotes( String literalValue, QueryModel queryModel )
	{
	    char literalQuoteChar = SINGLE_QUOTE;
	    // The literal quote must differ from the identifier delimiter. When the catalog delimits
	    // identifiers with a single quote, literals switch to double quotes so the two cannot be
	    // confused.
	    if( literalQuoteChar == getDelimitedIdentifierQuote( queryModel ) )
	    {
	        literalQuoteChar = DOUBLE_QUOTE;
	    }
	    String literalQuoteStr = String.valueOf( literalQuoteChar );

	    // A value that already starts and ends with the chosen quote is returned unchanged, with
	    // no escaping of any quotes inside it. A single quote character alone also counts as
	    // already quoted.
	    if( literalValue.startsWith( literalQuoteStr ) &&
	        literalValue.endsWith( literalQuoteStr ) )
	    {
	        return literalValue;  // already quoted
	    }
	    
	    // add quotes
	    if( literalValue.indexOf( literalQuoteChar ) >= 0 )
        {
            // quote within the literal value; 
            // duplicates the implementation of escaping quotation mark by doubled quotation marks in StatementHelper
            StringBuffer valueBuf = new StringBuffer( literalValue );
            // Walks the buffer as it grows: each quote found gets a second copy inserted before
            // it, and the index skips past the pair. Example: a'b becomes a''b, and the whole
            // value is then enclosed in quotes.
            for( int i=0; i < valueBuf.length(); i++ )
            {
                if( valueBuf.charAt(i) == literalQuoteChar )
                {
                    valueBuf.insert( i, literalQuoteStr );
                    // Skips the inserted quote so the original quote is not matched again; without
                    // this the loop would keep inserting and never end.
                    i++;
                }
            }
            literalValue = valueBuf.toString();
        }
	    
	    // enclose the literal value in quotes
	    return literalQuoteStr + literalValue + literalQuoteStr;
	}
	
	/**
	 * Returns true if this column reference is equivalent to the specified one.
	 * @param thisColumn    a column expression
	 * @param thatColumn    another column expression
	 * @return true if this column reference is equivalent to the specified one, false otherwise
	 */
    static boolean isEquivalentColumnReference( ValueExpressionColumn thisColumn, 
                                                ValueExpressionColumn thatColumn )
    {
        // Returns true only when both are null; a null on exactly one side gives false.
        if( thisColumn == null )
        {
            return (thatColumn == null);
        }
        else if( thatColumn == null )
        {
            return (thisColumn == null);
        }
        // TODO - compare columns by unique IDs, if available?
        
        if( ! equalSQLIdentifiers( thisColumn.getName(), thatColumn.getName(), null ) )
        {
            return false;   // lexically distinct column names (regardless of case sensitivity)
        }
        
        // compare the table references of both columns
        TableExpression thisTableExpr = thisColumn.getTableExpr();
        TableExpression thatTableExpr = thatColumn.getTableExpr();        
        // Columns without table expressions are never equivalent, even when their names match.
        if( thisTableExpr == null || thatTableExpr == null )
        {
            return false;
        }
        
        return isEquivalentTableReference( thisTableExpr, thatTableExpr, false );
    }
    
	/**
	 * Returns true if this column-container table name is effectively equivalent
	 * to the specified table name.
	 * @param thisTable    a table expression/reference
	 * @param thatTable    another table expression/reference
	 * @param checkExposedName  flag indicating to compare the exposed table names, in the context
	 * of the query's FROM clause, or the names in database, regardless of aliased names
	 * @return true if this column-container table name is effectively equivalent
	 * to the specified table name
	 */
    static boolean isEquivalentTableReference( TableExpression thisTable, 
                                                TableExpression thatTable,
                                                boolean checkExposedName )
    {
        // With checkExposedName set, aliases are compared; otherwise the underlying table names
        // are compared.
        String thisTableName = (checkExposedName) ? TableHelper.getExposedTableName( thisTable ) :
                                                    thisTable.getName();
        String thatTableName = (checkExposedName) ? TableHelper.getExposedTableName( thatTable ) :
                                                    thatTable.getName();
        
        // test if both has the same table name
        if( ! equalSQLIdentifiers( thisTableName, thatTableName, null ) )
        {
            return false;
        }

        String thisSchemaName = TableHelper.getSchemaNameForTableExpression( thisTable );
        String thatSchemaName = TableHelper.getSchemaNameForTableExpression( thatTable );
        // The schema is compared only when both sides have one. A missing schema on either side
        // matches any schema once the table names are equal.
        if( thisSchemaName != null && thatSchemaName != null )
        {
            // schema names should be/are normalized by caller
            return equalSQLIdentifiers( thisSchemaName, thatSchemaName, null );
        }
        return true;
    }
	    
	/**
	 * Finds the table expression that contains the disconnected-mode column expression
	 * identified in the specified ODA column identifier.
	 * @param columnIdentifier    a column identifier
	 * @param queryModel    the current model to resolve a column-identifier for
	 * @return  a correlated table expression if found; null otherwise
	 */
    private static TableExpression findTableExpressionForColumnIdentifier( String columnIdentifier, QueryModel queryModel )
    {
        List<TableExpression> queryTableExprList = getTableExpressionsInFromClause( queryModel );
        return findTableExpressionForColumnIdentifier( columnIdentifier, queryTableExprList, queryModel );
    }

    static List<TableExpression> getTableExpressionsInFromClause( QueryModel queryModel )
    {
        if( queryModel == null )
        {
            return Collections.emptyList();
        }
        return TableHelper.getTableExpressionsInTableReferenceList( getFromClauseTableReferences( queryModel.getQueryStatement() ) );
    }
	
	/**
	 * Finds the table expression that contains the disconnected-mode column expression
	 * identified in the specified ODA column identifier.
	 * Normally, the column name should not specify a qualifier, unless the table name happens
	 * to match a schema name possessed by another table in the query.
	 * @param columnIdentifier    a SQL identifier, e.g. TABLE.COLUMN, TABLE."COLUMN" or ""TABLE".COLUMN"
	 * @param tableExprList    table expressions
	 * @param queryModel       current query model
	 * @return  a correlated table expression
	 */
    private static TableExpression findTableExpressionForColumnIdentifier( String columnIdentifier,
                                                                            List<TableExpression> tableExprList,
                                                                            QueryModel queryModel )
    {
        Identifier idHelper = new Identifier( columnIdentifier );
        // A qualified column is matched first by schema and table. If that fails, it is matched by
        // table name or alias alone, ignoring the schema.
        if( idHelper.hasQualifier() )
        {
            // columnIdentifier:   [SchemaName].[*.][TABLE].COLUMN
            // find a table that optionally matches the first part as the schema name, 
            // and second to last as table name
            TableExpression foundTableByName = TableHelper.findTableExpressionInTableExpressionList( 
                                                                idHelper.getSchemaName(),   // nullable name
                                                                idHelper.getQualifiedName(),    // nullable name
                                                                tableExprList );
            if( foundTableByName == null )
            {
                // relax search to regardless of schema name
                foundTableByName = TableHelper.findTableExpressionsByNameOrAlias( 
                                                        idHelper.getQualifiedName(), 
                                                        tableExprList, 
                                                        null ); 
            }
            
            return foundTableByName;
        }
        
        // For an unqualified name the column must occur in exactly one table, or in equally named
        // tables of the same schema.
        String formattedColumnName = convertSQLIdentifierToCatalogFormat( columnIdentifier, queryModel );
        return findTableExpressionForColumnName( tableExprList, formattedColumnName, false );
    }

    private static TableExpression findTableExpressionForColumnName( List<?> tableExprList, 
                                                            String formattedColumnName,
                                                            boolean checkDisconnected )
    {
        TableExpression tableFound = null;
        List<TableExpression> tablesReferencedByColumn = null;  // holds table(s) referenced by formattedColumnName
        
        // The candidate list is created only in disconnected-check mode, and the loop adds to it
        // only under the same flag.
        if( checkDisconnected )
        {
            tablesReferencedByColumn = new ArrayList<TableExpression>();
        }
        
        // iterate over each table expression, looking if it contains a column expression with formattedColumnName
        for( Iterator<?> it = tableExprList.iterator(); it.hasNext(); )
        {
            TableExpression tableExpr = (TableExpression) it.next();
            if( checkDisconnected && 
                    TableHelper.isTableReferencedByColumnWithName( tableExpr, formattedColumnName ) )
            {
                tablesReferencedByColumn.add( tableExpr );
            }
            
            // find the column expression in this table
            ValueExpressionColumn columnFound = TableHelper.getColumnExpressionForName( tableExpr, formattedColumnName );
            if( columnFound == null )
            {
                continue;
            }
            if( tableFound == null )
            {
                tableFound = tableExpr;
            }
            else    // detect a duplicated table-column entry
            {
                // A second table holds the same column name. The match survives only when both
                // entries name the same table and the same schema; otherwise the name is ambiguous
                // and the search ends with no match.
                String tableFoundName = tableFound.getName();
                String tableExprName = tableExpr.getName();
                if( ! StatementHelper.equalSQLIdentifiers( tableFoundName, tableExprName ) )
                {
                    // found more than one matching column in two different tables
                    tableFound = null;  // resets to indicate no match
                    break;
                }
                // same table names - check if they have same schema names
                String tableExprSchema = getSchemaName( tableExpr );
                String tableFoundSchema = getSchemaName( tableFound );
                // The default schema is read from the later table's source format and stands in
                // for a missing schema on either side. This way an unqualified table and one
                // qualified with the default schema compare as equal.
                String defaultSchema = getDefaultSchemaName( tableExpr );

                if( tableExprSchema == null )
                {
                    tableExprSchema = defaultSchema;
                }
                if( tableFoundSchema == null )
                {
                    tableFoundSchema = defaultSchema;
                }
                if( ! StatementHelper.equalSQLIdentifiers( tableExprSchema, tableFoundSchema ) )
                {
                    tableFound = null;  // resets to indicate no match
                    break;
                }
            }            
        }
        // Used only when checkDisconnected is set. If no column expression decided the match, a
        // column name that references exactly one table resolves to that table; zero or several
        // candidates leave the result null.
        if( tableFound == null && checkDisconnected && 
            tablesReferencedByColumn != null && tablesReferencedByColumn.size() == 1 )
        {
            tableFound = tablesReferencedByColumn.get( 0 );
        }
        return tableFound;
    }

    /**
     * Returns the distinct table reference among the column expressions referenced
     * by the given value expression.
     * @param valueExpr   a value expression
     * @return  a single table reference that is being referenced by
     *                any column reference(s) contained in the specified value expression;
     *      null otherwise, if no column or more than one table is referenced by the specified expression
     */
    static TableExpression findDistinctTableReference( QueryValueExpression valueExpr )
    {
        // TODO - revisit this implementation, in light of updateType affinity; 
        // should not assume one distinct table reference, e.g.  col1 - col2;
        // early exit when there are aggregate functions in the expression
        Set<?> valueExprColumns = TableHelper.findColumnReferencesInValueExpression( valueExpr );
        // A value expression with no column references, such as a literal, has no table reference.
        if( valueExprColumns.isEmpty() )
        {
            return null;
        }
        
        TableExpression distinctTableReferenced = null;
        ValueExpressionColumn columnReferenced = null;
        
        final Iterator<?> columnsItr = valueExprColumns.iterator();
        while( columnsItr.hasNext() )
        {
            columnReferenced = (ValueExpressionColumn) columnsItr.next();
            if( distinctTableReferenced == null )
            {
                distinctTableReferenced = getTableExpression( columnReferenced );
            }
            else 
            {
                // Tables are compared by identity, not by name. Two column references to
                // separately built but equally named table expressions count as different tables,
                // and the method then returns null.
                if( distinctTableReferenced != getTableExpression( columnReferenced ) )
                {
                    // not the same table reference 
                    return null;
                }
            }
        }
        
        return distinctTableReferenced;
    }

    // TODO - revisit this implementation later
	// Defer to careful audit of SQL functions
    static boolean hasSummaryFunction( QueryValueExpression queryValueExpr )
    {
        Set<ValueExpressionFunction> functionSet = findFunctionsInValueExpression( queryValueExpr );
        if( functionSet.isEmpty() )
        {
            return false;
        }
        for( ValueExpressionFunction func : functionSet )
        {
            // Returns true when any function in the tree, including nested arguments, is a column
            // (aggregate) function.
            if( func.isColumnFunction() )
            {
                return true;
            }
        }
        
        return false;
    }
    
    private static Set<ValueExpressionFunction> findFunctionsInValueExpression( QueryValueExpression valueExpr )
    {
        if( valueExpr == null )
        {
            return Collections.<ValueExpressionFunction> emptySet();
        }
        
        Set<ValueExpressionFunction> functionSet = null;
        if( valueExpr instanceof ValueExpressionFunction )
        {
            ValueExpressionFunction func = (ValueExpressionFunction) valueExpr;
            // copy into a modifiable set; the nested result may be an immutable empty set
            functionSet = new HashSet<ValueExpressionFunction>( findFunctionsInValueExpressionList( func.getParameterList() ) );
            functionSet.add( func );
            return functionSet;
        }
        else if( valueExpr instanceof ValueExpressionSimple || 
                valueExpr instanceof ValueExpressionColumn )
        {
            return Collections.<ValueExpressionFunction> emptySet();
        }
        else if( valueExpr instanceof ValueExpressionCombined )
        {
            ValueExpressionCombined combined = (ValueExpressionCombined) valueExpr;
            functionSet = new HashSet<ValueExpressionFunction>();
            functionSet.addAll( findFunctionsInValueExpression( combined.getLeftValueExpr() ) );
            functionSet.addAll( findFunctionsInValueExpression( combined.getRightValueExpr() ) );
            return functionSet;
        }
        else if( valueExpr instanceof ValueExpressionNested )
        {
            return findFunctionsInValueExpression( ((ValueExpressionNested) valueExpr).getNestedValueExpr() );
        }
        
        // handles other common value expr types
        if( functionSet == null )
        {
            functionSet = Collections.emptySet();
        }
        return functionSet;
    }
    
    private static Set<ValueExpressionFunction> findFunctionsInValueExpressionList( List<QueryValueExpression> valueExprList )
    {
        if( valueExprList == null || valueExprList.isEmpty() )
        {
            return Collections.<ValueExpressionFunction> emptySet();
        }
        
        Set<ValueExpressionFunction> functionSet = new HashSet<ValueExpressionFunction>();
        for( QueryValueExpression valueExpr : valueExprList )
        {
            functionSet.addAll( findFunctionsInValueExpression( valueExpr ) );
        }
        return functionSet;
    }
    
    private static String getDefaultSchemaName( SQLQueryObject queryObject )
    {
        String defaultSchema = null;
        if( queryObject.getSourceInfo() != null && queryObject.getSourceInfo().getSqlFormat() != null )
        {
            defaultSchema = queryObject.getSourceInfo().getSqlFormat().getOmitSchema();
        }
        return defaultSchema;
    }

    private static String getSchemaName( TableExpression tableExpr )
    {
        return TableHelper.getSchemaNameForTableExpression( tableExpr );
    }
    
    private static boolean hasQualifiedName( ColumnIdentifier columnIdentifier )
    {
        return columnIdentifier.hasNameExpression() &&
                    ! new Identifier( columnIdentifier.getNameExpression() ).isNonQualified();
    }
    
    /**
     * Resolves the query qualifier of the given column identifier,
     * updates the column's name-expression to columnName with exposed table name,
     * i.e. columnName may change to tableName.columnName.
     * @param columnIdentifier    a query column identifier
     * @param queryModel    the current model to resolve a column-identifier for
     * @return      the query model that is denoted by the columnIdentifier's query qualifier, if any;
     *              otherwise, null   
     */
    static QueryModel resolveColumnName( ColumnIdentifier columnIdentifier, QueryModel queryModel )
    {
        if( ! columnIdentifier.hasQueryQualifier() )
        {
            return null;
        }
        
        QueryModel queryQualifierModel = queryModel.findColumnQueryQualifier( columnIdentifier );
        
        // An already qualified name is left as written; only the qualifier model is resolved.
        if( hasQualifiedName( columnIdentifier ) )
        {
            return queryQualifierModel; // column name expr specifies a table name
        }
        // a column may not necessarily be qualified with a table name;
        // do more digging and replace column name with table name, and (add column name for number only) e.g. 1 -> tableName.col2 
        QueryModel columnQueryModel = (queryQualifierModel != null) ? queryQualifierModel : queryModel;
        QueryValueExpression sqmValueExpr = findQueryExpression( columnIdentifier, columnQueryModel );
        if( sqmValueExpr != null )
        {
            String columnName = columnIdentifier.getNameExpression();
            
            // A column identified only by number takes its name from the select-clause result
            // column label, or failing that from the column expression itself. Example: column 1
            // selecting T.COL2 resolves to the name COL2.
            if( ! columnIdentifier.hasNameExpression() )
            {
                if( sqmValueExpr.eContainer() instanceof ResultColumn )
                {
                    columnName = ((ResultColumn) sqmValueExpr.eContainer()).getName();
                }
                if( columnName == null && sqmValueExpr instanceof ValueExpressionColumn )
                {
                    // set columnName from sql identifier after having found a column value expr
                    columnName = ((ValueExpressionColumn) sqmValueExpr).getName();    
                }
            }

            if( columnName != null && !columnName.isEmpty() )
            {
                // only resolving column number if there is one distinct table reference
                // for a multi-value expr
                TableExpression tableReferenced = findDistinctTableReference( sqmValueExpr );
                if( tableReferenced == null )
                {
                    return queryQualifierModel;
                }
                String tableName = TableHelper.getExposedTableName( tableReferenced );
                
                if( tableName != null && ! tableName.isEmpty() )
                {
                    // Rewrites the identifier in place, for example COL2 becomes T.COL2, using the
                    // exposed name (the alias when one is given) so that it matches the FROM
                    // clause.
                    String qualifiedColumnName = tableName + Identifier.DOT + columnName;
                    columnIdentifier.setNameExpression( qualifiedColumnName );
                    return queryQualifierModel;
                }   
            }
        }
        
        // failed to resolve the column name by its query qualifier
        if( ! columnIdentifier.isIdentifiedByNumber() )
        {   
            // unresolved column name, where column specifies a non-ack'd query qualifier name
            sm_logger.logp( Level.FINE, sm_className, "resolveColumnName",     //$NON-NLS-1$
                "Unable to resolve the column name by its query qualifier: {0}.", columnIdentifier );  //$NON-NLS-1$       
            // Dropping the qualifier lets the remaining name expression be treated as a plain
            // table-qualified column name by later lookups.
            columnIdentifier.setQueryQualifier( null ); // assume column name specifies a table name
        }
        
        return queryQualifierModel;
    }
    
    /**
     * Returns the underlying QueryLib column expression's table reference.
     * @param valueExprColumn  a QueryLib column expression
     * @return  the derived database table of the column if any; otherwise the column's table expression
     */
    static TableExpression getTableExpression( ValueExpressionColumn valueExprColumn )
    {
        // returns the derived table expression from FROM clause (in-connected mode)
        // or the table-in-database (in stand-alone disconnected-mode)
        TableExpression tableExpr = StatementHelper.getDerivedDatabaseTable( valueExprColumn );
        if( tableExpr == null )
        {
            tableExpr = valueExprColumn.getTableExpr();
        }
        return tableExpr;
    }
    
    static int getVariableCountInCondition( final QuerySearchCondition condition )
    {
        // Counts distinct variables found along value-expression and search-condition paths, so a
        // variable object reached twice is counted once.
        final Set<?> conditionVariables = StatementHelper.getReferencesViaSpecificReferencePaths( 
                condition, 
                ValueExpressionVariable.class,
                new Class[] { QueryValueExpression.class, QuerySearchCondition.class } );
        return conditionVariables.size();
    }
	
    static SQLQueryModelFactory getModelFactory()
    {
        if( sm_modelFactory == null )
        {
    		// Lazy initialization with double-checked locking on the class lock, the same lock the
    		// other caches share.
    		synchronized( QueryExprHelper.class )
    		{
    		    if( sm_modelFactory == null )   // double check for thread safety
    		    {
    		        sm_modelFactory = SQLQueryModelFactoryImpl.eINSTANCE;
    		        
    		        sm_logger.logp( Level.FINER, sm_className, "getModelFactory", //$NON-NLS-1$     
    		                         "Initialized SQLQueryModelFactory: {0}.", sm_modelFactory ); //$NON-NLS-1$
    		    }
    		}
        }
        
        return sm_modelFactory;
    }
    
    static SQLQueryParserFactory getParserFactory()
    {
        if( sm_parserFactory == null )
        {
    		synchronized( QueryExprHelper.class )
    		{
    		    if( sm_parserFactory == null )  // double check for thread safety
    		    {
    		        sm_parserFactory = new SQLQueryParserFactory();
    		    }
    		}
        }
        
        return sm_parserFactory;
    }

    /**
     * Converts a SQL identifier to the format specified by the case and other 
     * rules of the underlying source database.
     * @param identifier   a SQL identifier (e.g. the string case may be distinct)
     * @param queryModel   the current query model
     * @return  an unique identifier format according to the source database catalog rules
     */
    static String convertSQLIdentifierToCatalogFormat( String identifier,
                                                        QueryModel queryModel )
    {
        // Without a model, the identifier is returned unchanged.
        if( queryModel == null )
        {
            return identifier;
        }

        // hand off to match the metadata info from external data connection
        return StatementHelper.convertSQLIdentifierToCatalogFormat(  
                                    identifier,
                                    getDelimitedIdentifierQuote( queryModel ) );
    }

    /**
     * Returns the delimiter char used to quote an identifier in the query statement's name expressions.
     * @param queryModel   the current query model
     * @return  a delimited identifier quote char, e.g. "
     */
    static char getDelimitedIdentifierQuote( QueryModel queryModel )
    {
        if( queryModel == null )
        {
            return DEFAULT_DELIMITED_IDENTIFIER_QUOTE;
        }

        SQLQuerySourceFormat sourceFormat = queryModel.getSourceFormat();
        // Uses the model's own delimiter quote when a source format is present, otherwise the
        // default delimiter quote.
        if( sourceFormat != null )
        {
            return sourceFormat.getDelimitedIdentifierQuote();
        }
        
        // for standalone qmodel, returns default SQL delimiter
        return DEFAULT_DELIMITED_IDENTIFIER_QUOTE;
    }
    
    /**
     * Converts the given eclipse driver model data type to Integer representation of ODA data type.
     * @param varDataType    a data type instance
     * @return  a Integer representation of ODA data type
     * or value UNKNOWN_ODA_DATA_TYPE for unknown data type
     */
    static Integer toOdaDataType( DataType varDataType )
    {
        // map org.eclipse.datatools.modelbase.sql.datatypes.Datatype to JDBC type
        final int jdbcDataType = toJDBCTypeCode( varDataType );
        // A JDBC code of 0 means the type is unmapped, and it is reported as the unknown ODA type.
        if( jdbcDataType == 0 )
        {
            return ValueExpression.UNKNOWN_ODA_DATA_TYPE;
        }
        return toOdaDataType( jdbcDataType );
    }
    
    private static int toJDBCTypeCode( DataType varDataType )
    {
        return SQLDataTypeUtility.toJDBCTypeCode( varDataType );
    }
    
    private static Integer toOdaDataType( int nativeDataType )
    {
        final int odaDataTypeCode = ManifestExplorer.getInstance().getDefaultOdaDataTypeCode( 
                    nativeDataType,
                    "org.eclipse.birt.report.data.oda.jdbc",  //$NON-NLS-1$
                    "org.eclipse.birt.report.data.oda.jdbc.JdbcSelectDataSet" );   //$NON-NLS-1$
        // A manifest result of 0 also means no mapping.
        return ( odaDataTypeCode == 0 ) ? 
            ValueExpression.UNKNOWN_ODA_DATA_TYPE : Integer.valueOf( odaDataTypeCode );
    }
    
    static void validateSupportedVariableDataTypes( ValueExpression valueExpr, VariableRestrictions varRestrictions ) 
        throws OdaException
    {
        ValidatorUtil.validateSupportedVariableDataTypes( 
                valueExpr,
                varRestrictions,
                "org.eclipse.birt.report.data.oda.jdbc",    //$NON-NLS-1$
                "org.eclipse.birt.report.data.oda.jdbc.JdbcSelectDataSet" );  //$NON-NLS-1$
        
		// After the manifest check, an array value whose ODA type is missing or unknown is
		// rejected, because no type is set that could describe the elements.
		if ( valueExpr instanceof SimpleValueExpression )
		{
			Object exprValue = ((SimpleValueExpression) valueExpr).getValue( );
			Integer odaDataType = valueExpr.getOdaDataType( );
			// Compares the Integer type by reference, so it matches only the same boxed instance
			// as UNKNOWN_ODA_DATA_TYPE.
			if ( exprValue != null
					&& ( odaDataType == null || odaDataType == ValueExpression.UNKNOWN_ODA_DATA_TYPE )
					&& exprValue.getClass( ).isArray( ) )
			{
				throw new OdaException( Messages.bind(
						Messages.querySpec_INVALID_VALID_EXPR_DATA_TYPE,
						new Object[] {
							exprValue.getClass( ),
							exprValue,
							valueExpr.getName( )
						} ) );
			}
		}
    }
    
    /**
     * Validates the given ODA combined value expression operator.
     * @param odaCombinedOp    an ODA combined value expression operator
     * @throws OdaException
     */
    public static void validateCombinedValueExpressionOperator( CombinedValueExpressionOperator odaCombinedOp )
        throws OdaException
    {
        if( getExpressionCombinedOperator( odaCombinedOp ) == null )
        {
            throw new OdaException( 
                        Messages.bind( Messages.querySpec_INVALID_COMBINED_OPERATOR, 
                                odaCombinedOp.getId() ) );
        }
    }
    
    static JoinTableReferenceInfo createJoinTableReferenceInfo( TableJoined joinTable,
                                                                int preFilterSpecJoinVariableCount )
    {
        // JoinTableReferenceInfo is an inner class, so a throwaway outer instance is needed to
        // construct it.
        QueryExprHelper instance = new QueryExprHelper();
        return instance.new JoinTableReferenceInfo( joinTable, preFilterSpecJoinVariableCount );
    }

    /**
     * Container of information regarding a join table reference. 
     */
    public class JoinTableReferenceInfo
    {
        private TableJoined m_joinTable;
        private int m_preFilterSpecJoinVariableCount;

        private JoinTableReferenceInfo( TableJoined joinTable,
                                        int preFilterSpecJoinVariableCount )
        {
            m_joinTable = joinTable;
            m_preFilterSpecJoinVariableCount = preFilterSpecJoinVariableCount;
        }
        
        public TableJoined getJoinTable()
        {
            return m_joinTable;
        }

        public int getPreFilterSpecJoinVariableCount()
        {
            return m_preFilterSpecJoinVariableCount;
        }
        
        /**
         * Accumulates onto the stored count and returns the new total; a negative argument lowers
         * it.
         */
        public int addPreFilterSpecJoinVariableCount( int additionalCount )
        {
            m_preFilterSpecJoinVariableCount += additionalCount;
            return m_preFilterSpecJoinVariableCount;
        }
    }
}
