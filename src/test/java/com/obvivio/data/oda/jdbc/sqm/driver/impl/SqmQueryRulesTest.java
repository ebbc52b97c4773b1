package com.obvivio.data.oda.jdbc.sqm.driver.impl;

import static com.obvivio.data.oda.jdbc.sqm.SqmTestSupport.column;
import static com.obvivio.data.oda.jdbc.sqm.SqmTestSupport.filter;
import static com.obvivio.data.oda.jdbc.sqm.SqmTestSupport.specHelper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.spec.QuerySpecification;
import org.eclipse.datatools.connectivity.oda.spec.result.ColumnIdentifier;
import org.eclipse.datatools.connectivity.oda.spec.result.FilterExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.ResultProjection;
import org.eclipse.datatools.connectivity.oda.spec.result.SortSpecification;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.NotExpression;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.obvivio.data.oda.jdbc.sqm.SqmTestSupport;

/**
 * The filter operators and the error paths that the query specification jobs rest on.
 */
public class SqmQueryRulesTest
{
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
        IQuery query = m_conn.newQuery( SqmTestSupport.DATA_SET_ID );
        query.setSpecification( spec );
        query.prepare( queryText );
        return query;
    }

    /** The names of the employees that the filter keeps, in employee number order. */
    private List<Object> names( FilterExpression filter ) throws Exception
    {
        IQuery query = prepare( specHelper().createQuerySpecification( filter ),
                "SELECT ENAME, SAL, COMM FROM EMP ORDER BY EMPNO" ); //$NON-NLS-1$
        List<Object> names = new ArrayList<Object>();
        for( List<Object> row : SqmTestSupport.rows( query.executeQuery() ) )
            names.add( row.get( 0 ) );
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
        assertEquals( list( "Adams", "Blake", "Clark" ), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                names( filter( "1001", column( "SAL" ), 1000, 2000 ) ) ); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals( list( "Davis", "Evans", "Fo_rd" ), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                names( new NotExpression( filter( "1001", column( "SAL" ), 1000, 2000 ) ) ) ); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals( list( "Adams", "Evans" ), //$NON-NLS-1$ //$NON-NLS-2$
                names( filter( "1003", column( "ENAME" ), "Evans", "Adams" ) ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        assertEquals( list( "Blake", "Davis", "Fo_rd" ), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                names( filter( "1005", column( "COMM" ) ) ) ); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals( list( "Adams", "Clark", "Evans" ), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                names( new NotExpression( filter( "1005", column( "COMM" ) ) ) ) ); //$NON-NLS-1$ //$NON-NLS-2$
        // the escape character makes the underscore a literal
        assertEquals( list( "Fo_rd" ), //$NON-NLS-1$
                names( filter( "1008", column( "ENAME" ), "%!_%", "!" ) ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        assertEquals( list( "Adams", "Blake", "Clark", "Davis", "Evans" ), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                names( filter( "1009", column( "ENAME" ), "%!_%", "!" ) ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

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
        projection.hideResultColumn( new ColumnIdentifier( "SAL" ) ); //$NON-NLS-1$
        SortSpecification sort = specHelper().createSortSpecification();
        sort.addSortKey( new ColumnIdentifier( "SAL" ), SortSpecification.ORDERING_ASC ); //$NON-NLS-1$
        assertPrepareFails( specHelper().createQuerySpecification( null, projection, sort ),
                "SELECT ENAME, SAL FROM EMP", "SAL" ); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Test
    public void filterInAJoinConditionDefersTheCallersValues() throws Exception
    {
        // a filter on the join column goes into the ON condition, between the query's parameters
        String queryText = "SELECT EMP.ENAME, DEPT.DEPTNO FROM EMP JOIN DEPT " + //$NON-NLS-1$
                "ON EMP.DEPTNO = DEPT.DEPTNO AND DEPT.DEPTNO > ? WHERE EMP.SAL > ? ORDER BY EMP.ENAME"; //$NON-NLS-1$
        QuerySpecification spec = specHelper().createQuerySpecification(
                filter( "1", column( "DEPTNO" ), 20 ) ); //$NON-NLS-1$ //$NON-NLS-2$
        IQuery query = prepare( spec, queryText );
        assertTrue( ((String) SqmTestSupport.invoke( query, "getEffectiveQueryText" )) //$NON-NLS-1$
                .contains( "DEPT.DEPTNO > ? AND DEPT.DEPTNO <> ?" ) ); //$NON-NLS-1$
        query.setInt( 1, 10 );
        query.setInt( 2, 900 );
        assertEquals( 1, SqmTestSupport.rows( query.executeQuery() ).size() ); // Evans of department 30

        // the value of the join condition's own parameter is missing
        IQuery unset = prepare( spec, queryText );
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
