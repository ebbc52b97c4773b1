/*
 * Applies ODA query specifications to queries of a connection opened through the driver, as a
 * consumer does, and checks both the rewritten text and the rows Derby returns. Each test gets its
 * own connection from the profile properties in open, and close closes it. prepare sets the
 * specification before preparing, and text reads the rewritten statement back through the wrapper.
 * The tests cover filters and their binding order, sort keys, projections with aggregates,
 * specification parameter values, joined queries, a set of filter operators on known rows, and
 * specifications that must fail to prepare.
 */
package com.obvivio.data.oda.jdbc.sqm.driver.impl;

import static com.obvivio.data.oda.jdbc.sqm.SqmTestSupport.aggregate;
import static com.obvivio.data.oda.jdbc.sqm.SqmTestSupport.column;
import static com.obvivio.data.oda.jdbc.sqm.SqmTestSupport.filter;
import static com.obvivio.data.oda.jdbc.sqm.SqmTestSupport.specHelper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.spec.ExpressionVariable;
import org.eclipse.datatools.connectivity.oda.spec.QuerySpecification;
import org.eclipse.datatools.connectivity.oda.spec.ValidationContext;
import org.eclipse.datatools.connectivity.oda.spec.basequery.AtomicQuery;
import org.eclipse.datatools.connectivity.oda.spec.basequery.CombinedQuery;
import org.eclipse.datatools.connectivity.oda.spec.result.AggregateExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.ColumnIdentifier;
import org.eclipse.datatools.connectivity.oda.spec.result.CustomAggregate;
import org.eclipse.datatools.connectivity.oda.spec.result.FilterExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.ResultProjection;
import org.eclipse.datatools.connectivity.oda.spec.result.SortSpecification;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.AndExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.NotExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.ColumnValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.CombinedValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.SimpleValueExpression;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.obvivio.data.oda.jdbc.sqm.SqmTestSupport;

/**
 * Jobs 4-8: a query specification applied to a SqmQuery of a connection opened through the
 * driver, as an ODA consumer runs it; then the filter operators and the error paths they rest on.
 */
public class SqmQuerySpecTest
{
    /**
     * One connection per test, opened in open and closed in close.
     */
    private IConnection m_conn;

    @Before
    public void open() throws Exception
    {
        m_conn = SqmTestSupport.open( SqmTestSupport.profileProperties() );
    }

    @After
    public void close() throws Exception
    {
        m_conn.close();
    }

    private IQuery prepare( QuerySpecification spec, String queryText ) throws Exception
    {
        // The specification is set before prepare, since the tests read the rewritten text
        // straight after prepare and expect the specification in it.
        IQuery query = m_conn.newQuery( SqmTestSupport.DATA_SET_ID );
        query.setSpecification( spec );
        query.prepare( queryText );
        return query;
    }

    /** The effective query text, on one line. */
    private static String text( IQuery query ) throws Exception
    {
        // Runs of whitespace collapse to one space, so expected strings need not match the line
        // breaks or indents of the generated text.
        return ((String) SqmTestSupport.invoke( query, "getEffectiveQueryText" ) ).trim().replaceAll( "\\s+", " " ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    private static List<List<Object>> rows( String[]... rows )
    {
        List<List<Object>> list = new ArrayList<List<Object>>();
        for( String[] row : rows )
            list.add( Arrays.<Object>asList( (Object[]) row ) );
        return list;
    }

    @Test
    public void filterBindsItsValuesAfterTheQueryParameters() throws Exception
    {
        AndExpression and = new AndExpression();
        // The expected text shows this filter written as SAL > ? and the next, negated one as
        // ENAME NOT LIKE ?.
        and.add( filter( "3", column( "SAL" ), 1200 ) ); //$NON-NLS-1$ //$NON-NLS-2$
        and.add( new NotExpression( filter( "1007", column( "ENAME" ), "D%" ) ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        and.add( filter( "0", column( "ENAME" ) ) ); // optional, without values //$NON-NLS-1$ //$NON-NLS-2$
        IQuery query = prepare( specHelper().createQuerySpecification( (FilterExpression) and ),
                "SELECT ENAME, DEPTNO, SAL FROM EMP WHERE DEPTNO <> ?" ); //$NON-NLS-1$
        // Trace: parameter 1 excludes department 30, SAL > 1200 keeps Blake 2000, Clark 1500 and
        // Davis 3000, and NOT LIKE D% drops Davis; the filter values bind after the query's own
        // marker.
        query.setInt( 1, 30 );
        assertEquals( "SELECT ENAME, DEPTNO, SAL FROM EMP WHERE DEPTNO <> ? AND SAL > ? AND ENAME NOT LIKE ?", //$NON-NLS-1$
                text( query ) );
        assertEquals( rows( new String[]{ "Blake", "10", "2000.0" }, new String[]{ "Clark", "20", "1500.0" } ), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
                SqmTestSupport.rows( query.executeQuery() ) );
    }

    @Test
    public void sortKeysByNameAndNumberWithNullOrdering() throws Exception
    {
        SortSpecification sort = specHelper().createSortSpecification();
        // One key by name and one by the 1-based position 2, which the expected text writes as
        // COMM.
        sort.addSortKey( new ColumnIdentifier( "DEPTNO" ), SortSpecification.ORDERING_ASC ); //$NON-NLS-1$
        sort.addSortKey( new ColumnIdentifier( 2 ), SortSpecification.ORDERING_DESC, SortSpecification.NULL_ORDERING_FIRST );
        IQuery query = prepare( specHelper().createQuerySpecification( sort ), "SELECT ENAME, COMM, DEPTNO FROM EMP" ); //$NON-NLS-1$
        assertEquals( "SELECT ENAME, COMM, DEPTNO FROM EMP ORDER BY DEPTNO ASC, COMM DESC NULLS FIRST", //$NON-NLS-1$
                text( query ) );
        // Within each department the null commission comes first under NULLS FIRST, then the
        // others in descending order.
        assertEquals( rows( new String[]{ "Blake", null, "10" }, new String[]{ "Adams", "100.0", "10" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                new String[]{ "Davis", null, "20" }, new String[]{ "Clark", "50.0", "20" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                new String[]{ "Fo_rd", null, "30" }, new String[]{ "Evans", "0.0", "30" } ), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                SqmTestSupport.rows( query.executeQuery() ) );
    }

    @Test
    public void projectionHidesAddsAndAggregates() throws Exception
    {
        ResultProjection projection = specHelper().createResultProjection();
        // ENAME is hidden, so it is gone from both the select list and GROUP BY.
        projection.hideResultColumn( new ColumnIdentifier( "ENAME" ) ); //$NON-NLS-1$
        ExpressionVariable computed = new ExpressionVariable( new CombinedValueExpression( column( "DEPTNO" ), //$NON-NLS-1$
                SqmTestSupport.operator( "Multiply" ), new SimpleValueExpression( 10 ) ) ); //$NON-NLS-1$
        computed.setAlias( "DEPT_CODE" ); //$NON-NLS-1$
        // The computed column is appended after the base columns, under its alias.
        projection.addResultColumn( computed );
        // With SAL and COMM aggregated, DEPTNO and the computed column stay unaggregated and so
        // both go into GROUP BY; each aggregate keeps its column's name as alias.
        projection.setProjection( new ColumnIdentifier( "SAL" ), aggregate( "SUM", "SAL" ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        CustomAggregate count = aggregate( "COUNT", "COMM" ); //$NON-NLS-1$ //$NON-NLS-2$
        // Ignoring duplicate values writes COUNT(DISTINCT COMM).
        count.setIgnoreDuplicateValues( true );
        projection.setProjection( new ColumnIdentifier( "COMM" ), count ); //$NON-NLS-1$
        IQuery query = prepare( specHelper().createQuerySpecification( projection ),
                "SELECT DEPTNO, ENAME, SAL, COMM FROM EMP" ); //$NON-NLS-1$
        assertEquals( "SELECT DEPTNO, SUM(SAL) AS SAL, COUNT(DISTINCT COMM) AS COMM, DEPTNO * 10 AS DEPT_CODE " + //$NON-NLS-1$
                "FROM EMP GROUP BY DEPTNO, DEPTNO * 10", text( query ) ); //$NON-NLS-1$
        // Trace: department 10 sums 1000+2000=3000 and counts only 100, since Blake's COMM is
        // null; 20 gives 4500 and counts 50; 30 gives 3300 and counts Evans's 0, a non-null value;
        // DEPT_CODE is DEPTNO*10.
        assertEquals( rows( new String[]{ "10", "3000.0", "1", "100" }, new String[]{ "20", "4500.0", "1", "200" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
                new String[]{ "30", "3300.0", "1", "300" } ), SqmTestSupport.rows( query.executeQuery() ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    /** An aggregate of its own class, not of the extension; its class name names the function. */
    private static class Max extends AggregateExpression
    {
        Max( String column )
        {
            // The aggregate's input is the named result set column.
            super( new ExpressionVariable( new ColumnIdentifier( column ) ) );
        }

        /**
         * Validation accepts anything, so a specification holding this aggregate, which no
         * extension defines, still prepares.
         */
        @Override
        public void validateSyntax( ValidationContext context )
        {
        }
    }

    @Test
    public void projectionOfAnAggregateOutsideTheExtension() throws Exception
    {
        ResultProjection projection = specHelper().createResultProjection();
        Max max = new Max( "SAL" ); //$NON-NLS-1$
        // The alias is set, but only the start of the text is checked, so where the alias appears
        // is not asserted.
        max.setAlias( "TOP_SAL" ); //$NON-NLS-1$
        projection.setProjection( new ColumnIdentifier( "SAL" ), max ); //$NON-NLS-1$
        IQuery query = prepare( specHelper().createQuerySpecification( projection ),
                "SELECT DEPTNO, SAL FROM EMP" ); //$NON-NLS-1$
        assertTrue( text( query ), text( query ).startsWith( "SELECT DEPTNO, MAX(SAL)" ) ); //$NON-NLS-1$
        // Highest salary per department: 2000 in 10, 3000 in 20, 2500 in 30.
        assertEquals( rows( new String[]{ "10", "2000.0" }, new String[]{ "20", "3000.0" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                new String[]{ "30", "2500.0" } ), SqmTestSupport.rows( query.executeQuery() ) ); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Test
    public void specParameterValuesWin() throws Exception
    {
        QuerySpecification spec = specHelper().createQuerySpecification();
        // The specification binds 30 while the caller binds 10 below; Evans and Fo_rd are
        // department 30, so the specification's value is the one used.
        spec.setParameterValue( 1, 30 );
        IQuery query = prepare( spec, "SELECT ENAME FROM EMP WHERE DEPTNO = ? ORDER BY ENAME" ); //$NON-NLS-1$
        query.setInt( 1, 10 );
        assertEquals( rows( new String[]{ "Evans" }, new String[]{ "Fo_rd" } ), //$NON-NLS-1$ //$NON-NLS-2$
                SqmTestSupport.rows( query.executeQuery() ) );
    }

    @Test
    public void combinedQueryJoinsOnAKeyColumn() throws Exception
    {
        QuerySpecification left = specHelper().createQuerySpecification();
        // Each side's statement is an atomic query of its own specification; the ColumnIdentifiers
        // below name that specification to say which side a column comes from.
        left.setBaseQuery( new AtomicQuery( "SELECT ENAME, DEPTNO FROM EMP" ) ); //$NON-NLS-1$
        QuerySpecification right = specHelper().createQuerySpecification();
        right.setBaseQuery( new AtomicQuery( "SELECT DEPTNO, DNAME FROM DEPT" ) ); //$NON-NLS-1$
        CombinedQuery combined = new CombinedQuery();
        combined.setCombinedQuery( left, right, combined.createCombinedCondition(
                filter( "0", new ColumnValueExpression( new ColumnIdentifier( "DEPTNO", left ) ), //$NON-NLS-1$ //$NON-NLS-2$
                        new ColumnValueExpression( new ColumnIdentifier( "DEPTNO", right ) ) ) ) ); //$NON-NLS-1$
        SortSpecification sort = specHelper().createSortSpecification();
        sort.addSortKey( new ColumnIdentifier( "ENAME" ), SortSpecification.ORDERING_DESC ); //$NON-NLS-1$
        QuerySpecification spec = specHelper().createQuerySpecification( sort );
        spec.setBaseQuery( combined );
        // The query text is empty; the statement comes wholly from the combined base query, and
        // the expected text qualifies every column with its table.
        IQuery query = prepare( spec, "" ); //$NON-NLS-1$
        assertEquals( "SELECT EMP.ENAME, EMP.DEPTNO, DEPT.DEPTNO, DEPT.DNAME " + //$NON-NLS-1$
                "FROM EMP JOIN DEPT ON EMP.DEPTNO = DEPT.DEPTNO ORDER BY EMP.ENAME DESC", text( query ) ); //$NON-NLS-1$
        List<List<Object>> rows = SqmTestSupport.rows( query.executeQuery() );
        // Every employee's department exists in DEPT, so all 6 employees join; descending ENAME
        // puts Fo_rd first and Adams last.
        assertEquals( 6, rows.size() );
        assertEquals( Arrays.<Object>asList( "Fo_rd", "30", "30", "Finance" ), rows.get( 0 ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        assertEquals( Arrays.<Object>asList( "Adams", "10", "10", "Sales" ), rows.get( 5 ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    @Test
    public void combinedQueryJoinsOnANestedAnd() throws Exception
    {
        QuerySpecification left = specHelper().createQuerySpecification();
        left.setBaseQuery( new AtomicQuery( "SELECT ENAME, DEPTNO FROM EMP" ) ); //$NON-NLS-1$
        QuerySpecification right = specHelper().createQuerySpecification();
        right.setBaseQuery( new AtomicQuery( "SELECT DEPTNO, DNAME FROM DEPT" ) ); //$NON-NLS-1$
        AndExpression inner = new AndExpression();
        // The expected text writes these two as EMP.ENAME <> DEPT.DNAME and EMP.DEPTNO >=
        // DEPT.DEPTNO.
        inner.add( filter( "1", new ColumnValueExpression( new ColumnIdentifier( "ENAME", left ) ), //$NON-NLS-1$ //$NON-NLS-2$
                new ColumnValueExpression( new ColumnIdentifier( "DNAME", right ) ) ) ); //$NON-NLS-1$
        inner.add( filter( "5", new ColumnValueExpression( new ColumnIdentifier( "DEPTNO", left ) ), //$NON-NLS-1$ //$NON-NLS-2$
                new ColumnValueExpression( new ColumnIdentifier( "DEPTNO", right ) ) ) ); //$NON-NLS-1$
        AndExpression condition = new AndExpression();
        condition.add( filter( "0", new ColumnValueExpression( new ColumnIdentifier( "DEPTNO", left ) ), //$NON-NLS-1$ //$NON-NLS-2$
                new ColumnValueExpression( new ColumnIdentifier( "DEPTNO", right ) ) ) ); //$NON-NLS-1$
        // The inner AND is flattened into one chain of ANDs in the ON condition, without
        // parentheses.
        condition.add( inner );
        CombinedQuery combined = new CombinedQuery();
        combined.setCombinedQuery( left, right, combined.createCombinedCondition( condition ) );
        QuerySpecification spec = specHelper().createQuerySpecification();
        spec.setBaseQuery( combined );
        IQuery query = prepare( spec, "" ); //$NON-NLS-1$
        assertEquals( "SELECT EMP.ENAME, EMP.DEPTNO, DEPT.DEPTNO, DEPT.DNAME " + //$NON-NLS-1$
                "FROM EMP JOIN DEPT ON EMP.DEPTNO = DEPT.DEPTNO AND EMP.ENAME <> DEPT.DNAME AND EMP.DEPTNO >= DEPT.DEPTNO", text( query ) ); //$NON-NLS-1$
        // No name equals a department name, and equal DEPTNO values satisfy >=, so the extra terms
        // keep all 6 rows.
        assertEquals( 6, SqmTestSupport.rows( query.executeQuery() ).size() );
    }

    /** The names of the employees that the filter keeps, in employee number order. */
    private List<Object> names( FilterExpression filter ) throws Exception
    {
        // SAL and COMM are selected so filters can refer to them, though only names are returned;
        // ORDER BY EMPNO fixes the order the expected lists follow.
        IQuery query = prepare( specHelper().createQuerySpecification( filter ),
                "SELECT ENAME, SAL, COMM FROM EMP ORDER BY EMPNO" ); //$NON-NLS-1$
        List<Object> names = new ArrayList<Object>();
        for( List<Object> row : SqmTestSupport.rows( query.executeQuery() ) )
            names.add( row.get( 0 ) );
        // Closed once read, as filterOperators prepares many queries on the one connection.
        query.close();
        return names;
    }

    private static List<Object> list( Object... values )
    {
        List<Object> list = new ArrayList<Object>();
        for( Object value : values )
            list.add( value );
        return list;
    }

    @Test
    public void filterOperators() throws Exception
    {
        // a negated comparison takes the opposite operator
        assertEquals( list( "Adams", "Clark", "Fo_rd" ), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                names( new NotExpression( filter( "5", column( "SAL" ), 2000 ) ) ) ); //$NON-NLS-1$ //$NON-NLS-2$
        // The range includes both bounds: Adams at 1000 and Blake at 2000 are kept.
        assertEquals( list( "Adams", "Blake", "Clark" ), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                names( filter( "1001", column( "SAL" ), 1000, 2000 ) ) ); //$NON-NLS-1$ //$NON-NLS-2$
        // Negated, the range keeps Davis 3000, Evans 2500 and Fo_rd 800.
        assertEquals( list( "Davis", "Evans", "Fo_rd" ), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                names( new NotExpression( filter( "1001", column( "SAL" ), 1000, 2000 ) ) ) ); //$NON-NLS-1$ //$NON-NLS-2$
        // The values may be listed in any order; the result still follows EMPNO.
        assertEquals( list( "Adams", "Evans" ), //$NON-NLS-1$ //$NON-NLS-2$
                names( filter( "1003", column( "ENAME" ), "Evans", "Adams" ) ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        // Only null commissions match; Evans's 0 is a value, so Evans falls to the negated case.
        assertEquals( list( "Blake", "Davis", "Fo_rd" ), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                names( filter( "1005", column( "COMM" ) ) ) ); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals( list( "Adams", "Clark", "Evans" ), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                names( new NotExpression( filter( "1005", column( "COMM" ) ) ) ) ); //$NON-NLS-1$ //$NON-NLS-2$
        // the escape character makes the underscore a literal
        assertEquals( list( "Fo_rd" ), //$NON-NLS-1$
                names( filter( "1008", column( "ENAME" ), "%!_%", "!" ) ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        // The negated pattern keeps every name without a literal underscore.
        assertEquals( list( "Adams", "Blake", "Clark", "Davis", "Evans" ), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                names( filter( "1009", column( "ENAME" ), "%!_%", "!" ) ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    /**
     * Passes only when prepare throws an OdaException whose text contains messagePart; a
     * successful prepare fails the test.
     */
    private void assertPrepareFails( QuerySpecification spec, String queryText, String messagePart ) throws Exception
    {
        try
        {
            prepare( spec, queryText );
            fail( "prepared " + queryText ); //$NON-NLS-1$
        }
        catch( OdaException ex )
        {
            assertTrue( String.valueOf( ex ), String.valueOf( ex ).contains( messagePart ) );
        }
    }

    @Test
    public void specErrors() throws Exception
    {
        // a filter on a column the query does not hold
        assertPrepareFails( specHelper().createQuerySpecification( filter( "0", column( "NOPE" ), 1 ) ), //$NON-NLS-1$ //$NON-NLS-2$
                "SELECT ENAME FROM EMP", "NOPE" ); //$NON-NLS-1$ //$NON-NLS-2$

        // a sort on a hidden column
        ResultProjection projection = specHelper().createResultProjection();
        // SAL is hidden and then used as a sort key; the failure message must name SAL.
        projection.hideResultColumn( new ColumnIdentifier( "SAL" ) ); //$NON-NLS-1$
        SortSpecification sort = specHelper().createSortSpecification();
        sort.addSortKey( new ColumnIdentifier( "SAL" ), SortSpecification.ORDERING_ASC ); //$NON-NLS-1$
        // The null leaves the specification without a filter.
        assertPrepareFails( specHelper().createQuerySpecification( null, projection, sort ),
                "SELECT ENAME, SAL FROM EMP", "SAL" ); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Test
    public void filterInAJoinConditionDefersTheCallersValues() throws Exception
    {
        // a filter on the join column goes into the ON condition, between the query's parameters
        String queryText = "SELECT EMP.ENAME, DEPT.DEPTNO FROM EMP JOIN DEPT " + //$NON-NLS-1$
                "ON EMP.DEPTNO = DEPT.DEPTNO AND DEPT.DEPTNO > ? WHERE EMP.SAL > ? ORDER BY EMP.ENAME"; //$NON-NLS-1$
        // The expected text shows this filter as DEPT.DEPTNO <> ?, placed in the ON condition
        // after its own marker and so between the caller's parameters 1 and 2.
        QuerySpecification spec = specHelper().createQuerySpecification(
                filter( "1", column( "DEPTNO" ), 20 ) ); //$NON-NLS-1$ //$NON-NLS-2$
        IQuery query = prepare( spec, queryText );
        assertTrue( ((String) SqmTestSupport.invoke( query, "getEffectiveQueryText" )) //$NON-NLS-1$
                .contains( "DEPT.DEPTNO > ? AND DEPT.DEPTNO <> ?" ) ); //$NON-NLS-1$
        // The caller still numbers its markers 1 and 2 as they appear in its own text; the
        // filter's value is bound apart from them.
        query.setInt( 1, 10 );
        query.setInt( 2, 900 );
        // Trace: DEPT.DEPTNO > 10 and <> 20 leaves department 30, and SAL > 900 there keeps Evans
        // at 2500 and drops Fo_rd at 800.
        assertEquals( 1, SqmTestSupport.rows( query.executeQuery() ).size() ); // Evans of department 30

        // the value of the join condition's own parameter is missing
        IQuery unset = prepare( spec, queryText );
        // Only the WHERE parameter is set, so execution must fail with an error naming parameter
        // 1.
        unset.setInt( 2, 900 );
        try
        {
            unset.executeQuery();
            fail( "executed without its parameter value" ); //$NON-NLS-1$
        }
        catch( OdaException ex )
        {
            assertTrue( String.valueOf( ex ), String.valueOf( ex ).contains( "No value is set for input parameter 1" ) ); //$NON-NLS-1$
        }
    }
}
