package com.obvivio.data.oda.jdbc.sqm.internal.spec.impl;

import com.obvivio.data.oda.jdbc.sqm.nls.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.spec.result.ColumnIdentifier;
import org.eclipse.datatools.connectivity.oda.spec.result.SortSpecification;
import org.eclipse.datatools.connectivity.oda.spec.util.ValidatorUtil;
import org.eclipse.datatools.modelbase.sql.query.NullOrderingType;
import org.eclipse.datatools.modelbase.sql.query.OrderByOrdinal;
import org.eclipse.datatools.modelbase.sql.query.OrderByResultColumn;
import org.eclipse.datatools.modelbase.sql.query.OrderBySpecification;
import org.eclipse.datatools.modelbase.sql.query.OrderByValueExpression;
import org.eclipse.datatools.modelbase.sql.query.OrderingSpecType;
import org.eclipse.datatools.modelbase.sql.query.QueryValueExpression;
import org.eclipse.datatools.modelbase.sql.query.ResultColumn;
import org.eclipse.datatools.modelbase.sql.query.SQLQueryModelFactory;
import org.eclipse.datatools.modelbase.sql.query.ValueExpressionColumn;
import org.eclipse.datatools.modelbase.sql.query.ValueExpressionCombined;
import org.eclipse.datatools.modelbase.sql.query.helper.StatementHelper;

/**
 * SortSpecHelper. An intermediate helper class to programmatically create
 * a new sort specification; or to adjust the existing sort clause in a query
 * model based on input specification.
 * <p>
 * The actual work is accomplished in a heuristic approach depending on the
 * adjustment context the input is provided.
 * 
 */

public class SortSpecHelper
{
    /**
     * This is the source class name passed to the logger.
     */
    private static String sm_className = SortSpecHelper.class.getName( );

    /**
     * Creates a list of Order By specifications for the given sort
     * specification.
     * 
     * @param sortSpec
     * @param queryModel
     * @throws OdaException
     */
    static List<OrderBySpecification> createOrderBySpecList(
            SortSpecification sortSpec, QueryModel queryModel )
            throws OdaException
    {
        // A null specification or one with no keys yields an immutable empty list. Callers must
        // not add to the returned list in that case.
        if ( sortSpec == null || sortSpec.getSortKeyCount( ) == 0 )
            return Collections.emptyList( );

        final int numSortKeys = sortSpec.getSortKeyCount( );
        List<OrderBySpecification> orderByList = new ArrayList<OrderBySpecification>( 
                numSortKeys );
        
        // Sort key indices in the specification are 1-based, from 1 to numSortKeys inclusive.
        for ( int i = 1; i <= numSortKeys; i++ )
        {
            OrderBySpecification orderBySpec;
            try
            {
                // verify specified sort column identifier is valid and unique
                // in the result set, before adding it in the sort list
                ColumnIdentifier sortColumnId = sortSpec.getSortColumn( i );
                // An invalid identifier is rejected before any lookup against the query model.
                if ( ! sortColumnId.isValid( ) )
                    throw new OdaException( Messages.bind( Messages.sortSpecHelper_INVALID_SORT_COLUMN,
                            sortColumnId ) );
                
                QueryExprHelper.resolveColumnName( sortColumnId, queryModel );
    
                // must resolve to one and only one result column
                List<ResultColumn> sortColumns = ResultSpecHelper.findEffectiveResultColumns( 
                        sortColumnId, queryModel );
                // Zero matches or several matches both count as unresolved, as does a column the
                // target marks hidden. A sort key must name exactly one visible column.
                if ( sortColumns.size( ) != 1 ||
                     queryModel.isTargetHiddenColumn( sortColumns.get( 0 ) ) )
                    throw new OdaException( Messages.bind( Messages.querySpec_UNRESOLVED_COLUMN,
                            sortColumnId ) );
                    
                // Position 0 makes createOrderBySpec reference the result column object instead of
                // an ordinal.
                orderBySpec = createOrderBySpec( sortColumns.get( 0 ),
                        0, // zero position as unqualified column or alias name reference
                        sortSpec.getSortDirection( i ),
                        sortSpec.getNullOrdering( i ) );
            }
            catch( OdaException ex )
            {
                // Any failure for key i is rethrown with its 1-based index. Processing stops at
                // the first bad key, and no partial list is returned.
                throw ValidatorUtil.newSortKeyException( i, ex );
            }
            
            // Only the first sort key on a column is kept. A later key on the same column is
            // dropped silently, along with its direction.
            addUniqueSortColumnSpecToList( orderBySpec, orderByList, queryModel );
        }
    
        return orderByList;
    }

    /**
     * @param sortColumn
     * @param sortColumnPos
     * @param sortDirection ORDERING_ASC for ascending; any other value for descending
     * @param nullOrdering the ODA null ordering of the sort key
     * @throws OdaException
     */
    private static OrderBySpecification createOrderBySpec( ResultColumn sortColumn,
            int sortColumnPos, int sortDirection, int nullOrdering )
            throws OdaException
    {
        OrderBySpecification orderBy = null;
        // Only a positive position produces an ordinal. Zero or a negative value produces a
        // reference to the result column.
        if ( sortColumnPos > 0 )
        {
            OrderByOrdinal orderByOrdinal = getModelFactory( ).createOrderByOrdinal( );
            orderByOrdinal.setOrdinalValue( sortColumnPos );
            orderBy = orderByOrdinal;
        }
        else
        {
            OrderByResultColumn orderByColumn = getModelFactory( ).createOrderByResultColumn( );
            orderByColumn.setResultCol( sortColumn );
            orderBy = orderByColumn;
        }    

        // ORDERING_ASC sorts ascending, and any other value sorts descending. The ordering
        // option and the descending flag are both set so that they always agree.
        OrderingSpecType orderingSpec = ( sortDirection == SortSpecification.ORDERING_ASC ? 
                OrderingSpecType.ASC_LITERAL : OrderingSpecType.DESC_LITERAL );
        
        orderBy.setOrderingSpecOption( orderingSpec );
        orderBy.setDescending( orderingSpec == OrderingSpecType.DESC_LITERAL );

        // ODA's null ordering values (none, nulls first, nulls last) are those of the model.
        NullOrderingType nullOrderingSpec = NullOrderingType.get( nullOrdering );
        orderBy.setNullOrderingOption( nullOrderingSpec );

        return orderBy;
    }

    /**
     * Creates an order by specification from an existing spec, for a given 
     * result column and position.
     * 
     * @param sortColumn
     * @param sortColumnPos
     * @param orderingSpec
     * @throws OdaException
     */
    private static OrderBySpecification createOrderBySpec( ResultColumn sortColumn,
            int sortColumnPos, OrderBySpecification orderingSpec )
            throws OdaException
    {
        // The spec is first built ascending. updateOrdering then copies the direction from
        // orderingSpec when the two differ.
        OrderBySpecification orderBySpec = createOrderBySpec( sortColumn,
                sortColumnPos, SortSpecification.ORDERING_ASC, SortSpecification.NULL_ORDERING_NONE );
        
        // update its ordering spec
        updateOrdering( orderBySpec, orderingSpec );
        return orderBySpec;
    }

    /**
     * Adds a given order by specification to the list, only if there is no
     * isomorphic order by specification in the list.
     */
    private static void addUniqueSortColumnSpecToList( OrderBySpecification orderBySpec,
            List<OrderBySpecification> orderByList,
            QueryModel queryModel )
    {
        // add only if its not a duplicate
        OrderBySpecification matchingOrderBySpec = findSimilarOrderBySpecInList( 
                orderBySpec, orderByList, queryModel );
        if ( matchingOrderBySpec != null )
            return;  // matching order by spec already exists
        
        orderByList.add( orderBySpec );
    }

    /**
     * This method examines the query model's ORDER_BY clause, if specified, and
     * to replace a column name, which was made unique by elimination of some result 
     * columns, with a column index reference.
     * 
     * @param {@link QueryModel} instance
     * @throws OdaException
     */
    static void adjustOrderByClauseForUniqueColumnRef( QueryModel queryModel )
            throws OdaException
    {
        List<OrderBySpecification> queryOrderByClause = getQueryOrderByClause( queryModel );
        // Without an ORDER BY clause, there is nothing to adjust.
        if ( queryOrderByClause.isEmpty( ) )
            return; // no oder by clause specified
        
        // examine each specified order by spec
        List<OrderBySpecification> adjustedOrderByList = new ArrayList<OrderBySpecification>( 
                queryOrderByClause.size( ) );
        for ( OrderBySpecification orderBySpec : queryOrderByClause )
        {
            // A spec whose result column was removed is dropped from the clause entirely.
            if ( hasRemovedResultColumn( orderBySpec ) )
                continue;   // ignore
            
            // Ordinal and value expression specs are kept as they are. Only column references may
            // become ordinals.
            if ( ! ( orderBySpec instanceof OrderByResultColumn ) )
            {
                // add as is
                adjustedOrderByList.add( orderBySpec );
                continue;
            }
            
            OrderByResultColumn orderByColumn = ( OrderByResultColumn ) orderBySpec;
            // A positive position turns the column reference into an ordinal that keeps the
            // original direction.
            int orderByPos = getPreferredOrderByPosition( orderByColumn, queryModel );
            if ( orderByPos > 0 )
            {
                OrderBySpecification orderByOrdinal = createOrderBySpec(
                        orderByColumn.getResultCol( ), 
                        orderByPos,
                        orderByColumn );
                adjustedOrderByList.add( orderByOrdinal );
            }
            else
            {
                // keep it as is
                adjustedOrderByList.add( orderByColumn );
            }
        }
    
        // replace the new adjusted order by clause list
        queryOrderByClause.clear( );
        // The model's list is refilled in place from the copy. This avoids changing the clause
        // while it is being iterated.
        queryOrderByClause.addAll( adjustedOrderByList );
    }
    
    /**
     * Examines and evaluates if an existing order by based on given column
     * should be ordered by its zero position, or its position within the result
     * columns in the query model.
     * A zero position imposes ordering by a column name, and an assumption for
     * a non-zero position (>0) is the column can be referenced by
     * its column index. However, if the column is deemed unique by name, then
     * column name is the preferred alternative to be used in the order by.
     * 
     * @param orderByCol
     * @param queryModel
     * @return an effective positive position (n>0) of the resultColumn in the
     *         query model, or 0 to indicate it should be sorted by its name
     */
    private static int getPreferredOrderByPosition( OrderByResultColumn orderByCol,
            QueryModel queryModel )
    {
        // In a query over several tables, a column without an alias is kept as a name reference
        // and is never turned into an ordinal.
        if ( hasQualifiedColumnName( orderByCol.getResultCol( ), queryModel ) )
            return 0;
        
        // The alias is preferred. Without one, the column's own SQL text is what gets checked for
        // uniqueness.
        String columnNameExpr = getResultColumnAlias( orderByCol, queryModel );
        if ( columnNameExpr == null )
            columnNameExpr = orderByCol.getResultCol( ).getSQL( );

        if ( isResultColumnNameExprUnique( columnNameExpr, queryModel ) )
            return 0;   // order by column name instead
        
        // need to determine the index of the given order by column
        List<ResultColumn> effectiveColumns = ResultSpecHelper.getEffectiveResultColumns( queryModel );
        // indexOf is -1 when the column is not among the effective result columns, which yields 0
        // and keeps the name reference. Otherwise the position is 1-based, so the third effective
        // column yields 3.
        return effectiveColumns.indexOf( orderByCol.getResultCol( ) ) + 1;
    }

    /**
     * Determines if the specified resultColumn may have a qualified column name.
     * @param {@link ResultColumn} instance
     * @param {@link QueryModel} instance
     * @return true if column name is null unqualified by its alias and operates
     *         on multiple tables
     */
    private static boolean hasQualifiedColumnName( ResultColumn resultColumn,
            QueryModel queryModel )
    {
        // check if column name contains a table name qualificaion 
        boolean hasMultipleFromTables = ( StatementHelper.getTableExpressionsInQueryExpressionBody( queryModel.getQueryExpression( ) ).size( ) > 1 );
        // The column is treated as qualified only when there is more than one table expression and
        // it has no alias.
        if ( hasMultipleFromTables )
            return ( resultColumn.getName( ) == null );
        return false;
    }

    /**
     * Resolves a the column or expression by resultCols and determines
     * their uniqueness.
     * @param queryModel
     */
    private static boolean isResultColumnNameExprUnique( String columnNameExpr,
            QueryModel queryModel )
    {
        // A missing or empty name counts as not unique, which makes the caller fall back to the
        // column position.
        if ( columnNameExpr == null || columnNameExpr.length( ) == 0 )
            return false;

        List<ResultColumn> matchingColumnsByName =
            ResultSpecHelper.findEffectiveResultColumns( new ColumnIdentifier( columnNameExpr ), queryModel );
        return ( matchingColumnsByName.size( ) == 1 );
    }

    /**
     * Adds a specified list of dynamic order by specs to the existing query's
     * ORDER BY list. The dynamic specs are placed ahead of the remaining
     * static sort specs in the query model.
     * @param dynamicOrderBySpecList
     * @param queryModel
     */
    static void addDynamicOrderBySpec( List<OrderBySpecification> dynamicOrderBySpecList,
            QueryModel queryModel )
    {
        List<OrderBySpecification> queryOrderByClause = getQueryOrderByClause( queryModel );
        // With no existing clause, the dynamic specs go straight into the model's list. No
        // duplicate check is made among them here.
        if ( queryOrderByClause.isEmpty( ) )
        {
            // add same list
            queryOrderByClause.addAll( dynamicOrderBySpecList );
            return;
        }
        
        // get and examine each of the existing specs
        List<OrderBySpecification> mergedOrderByList = new ArrayList<OrderBySpecification>( 
                dynamicOrderBySpecList.size( ) + queryOrderByClause.size( ) );
        // first, check to reapply dynamic spec onto a matching qualified column
        for ( OrderBySpecification dynamicOrderBySpec : dynamicOrderBySpecList )
        {
            // On a match, the existing static spec object is kept and moved ahead of the other
            // static specs. Only its direction is taken from the dynamic spec.
            OrderBySpecification matchingQueryOrderBySpec = 
                    findSimilarOrderBySpecInList( dynamicOrderBySpec, queryOrderByClause, queryModel );
            if ( matchingQueryOrderBySpec == null )
            {
                // add it to the merged list
                mergedOrderByList.add( dynamicOrderBySpec );
                continue;  // no match for similar order by spec
            }

            // there is a qualified match; move the spec to the merged list
            queryOrderByClause.remove( matchingQueryOrderBySpec );
            mergedOrderByList.add( matchingQueryOrderBySpec );
            
            // update its ordering spec
            updateOrdering( matchingQueryOrderBySpec, dynamicOrderBySpec );
        }

        // second, examine remaining static specs and pick those unique columns 
        for ( OrderBySpecification queryOrderBySpec : queryOrderByClause )
        {
            // The remaining static specs keep their relative order after the dynamic ones. A
            // static spec is dropped if its column is removed or it matches any spec already
            // merged.
            if ( hasRemovedResultColumn( queryOrderBySpec ) )
                continue;   // ignore
            
            // add only if its not a duplicate
            addUniqueSortColumnSpecToList( queryOrderBySpec, mergedOrderByList, queryModel );
        }

        // replace the merged order by clause list
        queryOrderByClause.clear( );
        queryOrderByClause.addAll( mergedOrderByList );
    }

    /**
     * Updates the ordering of given updateOrderBySpec, with the properties of
     * the given basedOnOrderBySpec.
     * @param updatingOrderBySpec
     * @param basedOnOrderBySpec
     */
    private static void updateOrdering( OrderBySpecification updatingOrderBySpec, 
            OrderBySpecification basedOnOrderBySpec )
    {
        // Only the direction is copied, and only when the descending flags differ. Null ordering
        // and the kind of spec are left as they are.
        if ( updatingOrderBySpec.isDescending( ) != basedOnOrderBySpec.isDescending( ) )
        {
            // update its ordering spec
            updatingOrderBySpec.setOrderingSpecOption( basedOnOrderBySpec.getOrderingSpecOption( ) );
            updatingOrderBySpec.setDescending( basedOnOrderBySpec.isDescending( ) );
        }
    }

    /**
     * Finds a matching existing order by column specification in the given list.
     * 
     * @param matchOrderBySpec
     * @param queryOrderByClause
     */
    private static OrderBySpecification findSimilarOrderBySpecInList( OrderBySpecification matchOrderBySpec,
            List<OrderBySpecification> queryOrderByClause, QueryModel queryModel )
    {
        // examine the specs in given list to see if there is an identical one
        for ( OrderBySpecification queryOrderBySpec : queryOrderByClause )
        {
            // Specs whose result column was removed never match and are never returned.
            if ( hasRemovedResultColumn( queryOrderBySpec ) )
                continue;   // ignore
            
            // check for duplicate order by column spec
            if ( isOrderingOnSameResultColumn( matchOrderBySpec, queryOrderBySpec, queryModel ) )
            {
                return queryOrderBySpec;
            }
        }

        return null;    // no matching order by specification exists
    }
        
    /**
     * Determines if the two order by columns have the same column index, name or
     * alias.
     * 
     * @param thisOrderBySpec
     * @param thatOrderBySpec
     * @param queryModel
     * @return true if the two order by are based on same resultCol directly,
     *              or indirectly via another column's alias or name 
     */
    private static boolean isOrderingOnSameResultColumn( OrderBySpecification thisOrderBySpec, 
            OrderBySpecification thatOrderBySpec, QueryModel queryModel )
    {
        // both by column position; compare the positions
        if ( thisOrderBySpec instanceof OrderByOrdinal &&
             thatOrderBySpec instanceof OrderByOrdinal )
        {
            // Two ordinals match only on equal values. An ordinal compared with a column reference
            // falls through to the alias and name checks below, where the ordinal resolves through
            // its result column.
            return ( ((OrderByOrdinal) thisOrderBySpec).getOrdinalValue( ) == ((OrderByOrdinal) thatOrderBySpec).getOrdinalValue( ) );
        }
        
        // compare by alias names when both have one
        String thisAlias = getResultColumnAlias( thisOrderBySpec, queryModel );
        String thatAlias = getResultColumnAlias( thatOrderBySpec, queryModel );
        // When both sides have an alias, the aliases alone decide the result. Column names are
        // never compared in that case, even if the aliases differ.
        if ( thisAlias != null && thatAlias != null )
            return QueryExprHelper.equalSQLIdentifiers( thisAlias, thatAlias, queryModel );
        
        // look at assigned value expression column
        ValueExpressionColumn thisValueExprColumn = 
                getValueExpressionColumn( thisOrderBySpec, queryModel );
        ValueExpressionColumn thatValueExprColumn = 
                getValueExpressionColumn( thatOrderBySpec, queryModel );
        // The same column object means a certain match. Distinct objects do not rule one out, so
        // the checks continue with SQL names.
        if ( thisValueExprColumn != null && thatValueExprColumn != null )
        {
            // are they the same object identity?
            if ( thisValueExprColumn == thatValueExprColumn )
                return true;
        }
        
        boolean isMatch = false;
        // An ordinal whose column could not be resolved compares by its digits, e.g. "2". It can
        // then only match another name that reads "2" or an alias of that text.
        String thisColumnName = ( thisValueExprColumn != null ) ? 
                thisValueExprColumn.getSQL( ) :	// if has been resolved
                getOrderByColumnSQLName( thisOrderBySpec );    // resolve on the fly
        String thatColumnName = ( thatValueExprColumn != null ) ? 
                thatValueExprColumn.getSQL( ) :	// if has been resolved
                getOrderByColumnSQLName( thatOrderBySpec );    // resolve on the fly
        // The column name is matched against the other's column name first, then against the
        // other's alias. The alias check below covers the reverse pairing.
        if ( thisColumnName != null )
        {
            Identifier thisColumnIdentifier = new Identifier( thisColumnName );
            if ( thatColumnName != null )
                isMatch = thisColumnIdentifier.matchesName( 
                        new Identifier( thatColumnName ),
                        queryModel );
            
            // check match of order by spec's column name with other's alias
            if ( !isMatch && thatAlias != null )
                return thisColumnIdentifier.matchesName( new Identifier( thatAlias ), 
                        queryModel );
        }
        
        // check match of order by spec's alias with other's column name
        if ( !isMatch && thisAlias != null && thatColumnName != null )
        {
            Identifier thisColumnIdentifier = new Identifier( thisAlias );
            return thisColumnIdentifier.matchesName( new Identifier( thatColumnName ), 
                    queryModel );            
        }

        return isMatch;
    }

    /**
     * Builds and returns a list of sorted result columns, by the specified order by list.
     * @param resultColumns
     * @param queryModel
     * 
     * @return a list of sorted columns; or an empty list if there is no
     *         ORDER BY spec or no sorted columns.
     */
    static List<ResultColumn> getSortedResultColumns( List<ResultColumn> resultColumns,
            QueryModel queryModel )
    {
        List<OrderBySpecification> queryOrderByClause = getQueryOrderByClause( queryModel );
        if ( queryOrderByClause.isEmpty( ) )
            return Collections.emptyList( );    // no ORDER BY
        
        // transform the given result columns into an order by spec list
        List<OrderBySpecification> resultColumnSpecs =
            new ArrayList<OrderBySpecification>( resultColumns.size( ) );
        for ( ResultColumn resultColumn : resultColumns )
        {
            // These are temporary wrappers that let the existing matching logic compare the given
            // columns against the clause.
            OrderByResultColumn tempOrderBySpec = getModelFactory( ).createOrderByResultColumn( );
            tempOrderBySpec.setResultCol( resultColumn );
            resultColumnSpecs.add( tempOrderBySpec );
        }

        // match up each order by spec with matching result columns
        List<ResultColumn> sortedColumns = new ArrayList<ResultColumn>( resultColumns.size( ) );
        // The result follows the ORDER BY order and takes the first matching result column for
        // each spec. Specs that match none are left out.
        for ( OrderBySpecification queryOrderBySpec: queryOrderByClause )
        {
            if ( hasRemovedResultColumn( queryOrderBySpec ) )
                continue;   // ignore
            
            // check for duplicate order by column spec
            OrderBySpecification matchingResultColumnSpec =
                findSimilarOrderBySpecInList( queryOrderBySpec, resultColumnSpecs, queryModel );
            if ( matchingResultColumnSpec != null )
            {
                // The cast holds because resultColumnSpecs holds only OrderByResultColumn
                // wrappers.
                sortedColumns.add( ((OrderByResultColumn) matchingResultColumnSpec).getResultCol( ) );
            }
        }
        
        return sortedColumns;
    }

    /**
     * Returns the column alias name, if given order by specification by
     * a resultCols name or its alias, that matches a resultCols in the
     * given query model.
     * @param orderBySpec
     * @param queryModel
     */
    private static String getResultColumnAlias( OrderBySpecification orderBySpec, 
            QueryModel queryModel )
    {
        if ( orderBySpec instanceof OrderByResultColumn )
        {
            if ( hasRemovedResultColumn( orderBySpec ) )
                return null;
            // This returns null when the result column has no alias.
            return ( ( OrderByResultColumn) orderBySpec ).getResultCol( ).getName( ) ;
        }
            
        if ( orderBySpec instanceof OrderByOrdinal )
        {
            List<ResultColumn> matchingColumns = ResultSpecHelper.findEffectiveResultColumns( 
                    new ColumnIdentifier( ((OrderByOrdinal) orderBySpec).getOrdinalValue( ) ), queryModel );
            // An ordinal yields an alias only when it resolves to exactly one effective column.
            return ( ( matchingColumns.size( ) == 1 ) ?
                    matchingColumns.get( 0 ).getName( ) : null );
        }
        
        return null;    // not applicable
    }

    /**
     * Obtains the value expression column that corresponds to the
     * specified order by spec. If the column expression has not
     * been resolved, it will still trigger lookup to its matching
     * result column.
     * 
     * @param orderBySpec
     * @param queryModel
     * @return The referenced {@link ValueExpressionColumn} object, or null if a
     *         column cannot be reliably determined from the orderBySpec
     */
    private static ValueExpressionColumn getValueExpressionColumn( 
            OrderBySpecification orderBySpec, QueryModel queryModel )
    {
        // This is the method name reported in log records.
        final String methodName = "getValueExpressionColumn(OrderBySpecification,QueryModel)"; //$NON-NLS-1$

        if ( orderBySpec instanceof OrderByResultColumn )
        {
            if ( hasRemovedResultColumn( orderBySpec ) )
            {
                return null;
            }
            QueryValueExpression valueExpr = ( ( OrderByResultColumn) orderBySpec ).getResultCol( ).getValueExpr( );
            if ( valueExpr instanceof ValueExpressionColumn )
                return ( ValueExpressionColumn) valueExpr;
    
            // must be an aggregate function column
            if ( valueExpr instanceof ValueExpressionCombined )
            {
                // Only a single column on either side is accepted. Nested combined expressions are
                // not searched.
                return getValueExpressionColumn( (ValueExpressionCombined) valueExpr );
            }
            
            // give up
        }
        else if ( orderBySpec instanceof OrderByValueExpression )
        {
            QueryValueExpression valueExpr = ( ( OrderByValueExpression ) orderBySpec ).getValueExpr( );
            if ( valueExpr instanceof ValueExpressionColumn )
                return ( ValueExpressionColumn ) valueExpr;     // as is
    
            // give up
        }
        else if ( orderBySpec instanceof OrderByOrdinal )
        {
            // lookup the resultSet column identified by the ordinal and its specified alias
            int ordinal = ( ( OrderByOrdinal) orderBySpec ).getOrdinalValue( );
            // An unresolved ordinal is only logged at INFO, and null is returned so callers fall
            // back to name comparison.
            ValueExpressionColumn foundExpr = QueryExprHelper.findColumnExpression( 
                    new ColumnIdentifier( ordinal ), queryModel );
            if ( foundExpr != null )
                return foundExpr;
            
            // couldn't find it; give up
            QueryModel.getLogger( ).logp( Level.INFO, sm_className, methodName, 
                    Messages.bind( "Unable to resolve and validate Order By ordinal column {0}.", //$NON-NLS-1$
                            String.valueOf( ordinal ) ) );
        }
        
        return null;
    }

    /**
     * Obtain the column that is referenced by any one of the combines value expressions.
     * @param exprCombined
     * @return the single column expression, or null if none or both sides are columns
     */
    private static ValueExpressionColumn getValueExpressionColumn( ValueExpressionCombined exprCombined )
    {
        QueryValueExpression leftValueExpr = exprCombined.getLeftValueExpr( );
        QueryValueExpression rightValueExpr = exprCombined.getRightValueExpr( );

        // one of the valueExpr can be a column expression
        if ( leftValueExpr instanceof ValueExpressionColumn )
        {
            // With a column on both sides, no single column can be chosen, so the result is null.
            if ( rightValueExpr instanceof ValueExpressionColumn )
            {
                // has two column expressions
                return null;
            }
            return ( ValueExpressionColumn) leftValueExpr;
        }

        if ( rightValueExpr instanceof ValueExpressionColumn )
        {
            return ( ValueExpressionColumn) rightValueExpr;
        }
        
        return null;
    }

    /**
     * Returns the SQL string name of an order by column.
     * @param orderBySpec
     * @return an SQL string name;
     *         or null if not applicable
     */
    private static String getOrderByColumnSQLName( OrderBySpecification orderBySpec )
    {
        QueryValueExpression valueExpr;
        if ( orderBySpec instanceof OrderByResultColumn )
        {
            if ( hasRemovedResultColumn( orderBySpec ) )
            {
                return null;
            }
            valueExpr = ( ( OrderByResultColumn) orderBySpec ).getResultCol( ).getValueExpr( );
        }
        else if ( orderBySpec instanceof OrderByValueExpression )
        {
            valueExpr = ( ( OrderByValueExpression ) orderBySpec ).getValueExpr( );
        }
        else if ( orderBySpec instanceof OrderByOrdinal )
        {
            int ordinalPosition = ( ( OrderByOrdinal) orderBySpec ).getOrdinalValue( );
            // An ordinal's name is its position in decimal digits.
            return String.valueOf( ordinalPosition );
        }
        else    // unknown structure
        {
            return null;
        }
        
        return valueExpr.getSQL( );
    }

    /**
     * Returns a list of order by specifications in the query model.
     * @param queryModel
     * @return an empty list if no order by specs specified; or
     *         the existing list of the order by specifications in the query model.
     */
    static List<OrderBySpecification> getQueryOrderByClause( QueryModel queryModel )
    {
        // This returns the model's own list. Callers change the query by clearing, adding to,
        // removing from or setting elements of this list.
        return queryModel.getQuerySelectStatement( ).getOrderByClause( );
    }
    
    /**
     * Determine if given order by specification contains a removed result
     * column, as a result of previous query adjustments.
     * @param orderBySpec
     * @return true if the column has been removed; false otherwise
     *         (default is false if not an {@link OrderByResultColumn} instance)
     */
    private static boolean hasRemovedResultColumn( OrderBySpecification orderBySpec )
    {
        if ( orderBySpec instanceof OrderByResultColumn )
        {
            // A null result column marks a column removed by an earlier query adjustment.
            return ( ( OrderByResultColumn) orderBySpec ).getResultCol( ) == null;
        }
        
        return false;
    }

    /**
     * Remove references to the specified columns, which are to become hidden,
     * in the order-by clause.
     * For every existing order by column by position, find corresponding query
     * column and delete the corresponding order-by column if it is marked hidden.
     * Purpose: eliminate order by on hidden column which is not in projected columns.
     * @param queryModel
     * @param targetHiddenColumns
     */
    static void adjustQueryOrderByClauseForHiddenColumns( QueryModel queryModel,
            Set<ResultColumn> targetHiddenColumns )
        throws OdaException
    {
        // check for presence of order by by column position
        List<OrderByOrdinal> orderByOrdinalList = getOrderByOrdinals( queryModel );
        // Only ordinal specs are affected. Name-based specs are left untouched by this adjustment.
        if ( orderByOrdinalList.isEmpty( ) )
        {
            return;     // no order by by column position
        }
        
        // get the entire list of order by specs
        List<OrderBySpecification> queryOrderByClause = getQueryOrderByClause( queryModel );
        
        // examine each target column to remove
        for ( OrderByOrdinal orderByPos: orderByOrdinalList )
        {
            // match up the position with a sort column
            List<ResultColumn> querySortColumns = ResultSpecHelper.findEffectiveResultColumns( 
                    new ColumnIdentifier( orderByPos.getOrdinalValue( ) ), queryModel );
            // A position that does not resolve to exactly one column is logged, and its spec is
            // left unchanged.
            if ( querySortColumns.size( ) != 1 )
            {
                // sorting position does not match a column
                QueryModel.getLogger( ).logp( Level.WARNING,
                        sm_className,
                        "adjustQueryOrderByClause", //$NON-NLS-1$
                        Messages.querySpec_INVALID_COLUMN_ORDINAL,
                        Integer.valueOf( orderByPos.getOrdinalValue( ) ) );
                continue;
            }
            // A sort on a column about to be hidden is deleted from the clause and not converted.
            ResultColumn sortColumn = querySortColumns.get( 0 );

            // check if its a removable column
            if ( targetHiddenColumns.contains( sortColumn ) )
            {
                // must delete
                queryOrderByClause.remove( orderByPos );
                continue;
            }

            // convert order by position to order by column, to account the position could be 
            // shifted in later step
            int orderByPosIndex = queryOrderByClause.indexOf( orderByPos );
            // Resolving the position to its column object keeps the sort valid once hidden columns
            // are dropped. For example, with ORDER BY 3 and column 2 hidden, the sorted column
            // moves to position 2, so a kept ordinal 3 would then name a different column or none.
            if ( orderByPosIndex >= 0 )
            {
                // replace with an orderByColumn
                OrderBySpecification orderByColumn = createOrderBySpec( sortColumn, 0, orderByPos );
                // Position 0 makes createOrderBySpec build a column reference, and the ordinal's
                // direction is copied onto it. The replacement takes the same slot, so the clause
                // order is preserved.
                queryOrderByClause.set( orderByPosIndex, orderByColumn );
            }
        }
    }

    /**
     * Returns the array of order by specs based on column positions.
     * @param queryModel
     * @return
     */
    private static List<OrderByOrdinal> getOrderByOrdinals( QueryModel queryModel )
    {
        List<OrderBySpecification> queryOrderBySpecList = getQueryOrderByClause( queryModel );
        if ( queryOrderBySpecList.isEmpty( ) )
            return Collections.emptyList( );
            
        // The initial capacity of 3 is only a sizing hint. The list grows as needed.
        List<OrderByOrdinal> orderByOrdinalList = new ArrayList<OrderByOrdinal>( 3 );
        for ( OrderBySpecification orderBySpec: queryOrderBySpecList )
        {
            if ( orderBySpec instanceof OrderByOrdinal )
                orderByOrdinalList.add( (OrderByOrdinal) orderBySpec );
        }

        return orderByOrdinalList;
    }

    /** 
     * Returns a string representation of a list of {@link OrderBySpecification}.
     * @param orderByList
     * @return
     */
    public static String convertToString( List<OrderBySpecification> orderByList )
    {
        StringBuffer buf = new StringBuffer( );
        for ( int i = 0; i < orderByList.size( ); i++ )
        {
            // Entries are separated by "; ". A value expression entry shows its expression, then
            // ", ", then the spec, e.g. "expr, spec; other".
            if ( buf.length( ) > 0 )
                buf.append( SEMICOLON_SPACE_SEPARATOR );
    
            OrderBySpecification unresolvedOrderBySpec = orderByList.get( i );
            if ( unresolvedOrderBySpec instanceof OrderByValueExpression )
            {
                buf.append( ( ( OrderByValueExpression ) unresolvedOrderBySpec ).getValueExpr( ).toString( ) );
                buf.append( COMMA_SPACE_SEPARATOR );
                buf.append( unresolvedOrderBySpec.toString( ) );
            }
            else
            {
                buf.append( unresolvedOrderBySpec.toString( ) );
            }       
        }
        return buf.toString( );
    }
    
    private static final String SEMICOLON_SPACE_SEPARATOR = "; "; //$NON-NLS-1$
    private static final String COMMA_SPACE_SEPARATOR = ", "; //$NON-NLS-1$

    private static SQLQueryModelFactory getModelFactory( )
    {
        return QueryExprHelper.getModelFactory();
    }

}
