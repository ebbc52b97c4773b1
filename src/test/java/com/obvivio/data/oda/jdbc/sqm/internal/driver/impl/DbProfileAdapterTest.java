/*
 * Tests that an ODA connection opened only from JDBC URL properties can still apply a query
 * specification, and that it opens database sessions once per connection rather than once per
 * query. The first test attaches a descending sort on SAL and checks both the rewritten query text
 * and the rows in their new order. The second uses its own Derby JDBC connection to count open
 * transactions before the ODA connection opens, after its first query, after two more queries and
 * after it closes. The counts must stay the same across the later queries and must return to the
 * starting count once the connection closes.
 */
package com.obvivio.data.oda.jdbc.sqm.internal.driver.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.spec.result.ColumnIdentifier;
import org.eclipse.datatools.connectivity.oda.spec.result.SortSpecification;
import org.junit.Test;

import com.obvivio.data.oda.jdbc.sqm.SqmTestSupport;

/**
 * Job 11: a data source connected by plain ODA JDBC URL properties gets a database profile
 * from its open connection, so a query specification applies to its queries.
 */
public class DbProfileAdapterTest
{
    @Test
    public void connectionByUrlRunsASortSpec() throws Exception
    {
        IConnection conn = SqmTestSupport.open( SqmTestSupport.urlProperties() );
        IQuery query = conn.newQuery( SqmTestSupport.DATA_SET_ID );
        SortSpecification sortSpec = SqmTestSupport.specHelper().createSortSpecification();
        sortSpec.addSortKey( new ColumnIdentifier( "SAL" ), SortSpecification.ORDERING_DESC ); //$NON-NLS-1$
        query.setSpecification( SqmTestSupport.specHelper().createQuerySpecification( sortSpec ) );
        query.prepare( "SELECT ENAME, SAL FROM EMP WHERE DEPTNO = 10" ); //$NON-NLS-1$

        // The rewritten text is read through SqmTestSupport.invoke by method name, so the
        // assertion sees the SQL after the sort specification has been added to the prepared text.
        String queryText = (String) SqmTestSupport.invoke( query, "getEffectiveQueryText" ); //$NON-NLS-1$
        assertTrue( queryText, queryText.contains( "ORDER BY SAL DESC" ) ); //$NON-NLS-1$
        // Department 10 yields two rows, and the descending sort puts Blake at 2000.0 before Adams
        // at 1000.0; each row comes back as a list of strings.
        assertEquals( Arrays.asList( Arrays.asList( "Blake", "2000.0" ), Arrays.asList( "Adams", "1000.0" ) ), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                SqmTestSupport.rows( query.executeQuery() ) );
        conn.close();
    }

    @Test
    public void connectionByUrlKeepsOneAdaptedProfileAndClosesIt() throws Exception
    {
        try( Connection own = DriverManager.getConnection( SqmTestSupport.derbyUrl() ) )
        {
            // The baseline includes the transaction of this test's own connection, so later counts
            // are compared with it rather than with zero.
            int before = countSessions( own );
            IConnection conn = SqmTestSupport.open( SqmTestSupport.urlProperties() );
            int afterFirst = 0;
            for( int i = 0; i < 3; i++ )
            {
                IQuery query = conn.newQuery( SqmTestSupport.DATA_SET_ID );
                SortSpecification sortSpec = SqmTestSupport.specHelper().createSortSpecification();
                sortSpec.addSortKey( new ColumnIdentifier( "ENAME" ), SortSpecification.ORDERING_ASC ); //$NON-NLS-1$
                query.setSpecification( SqmTestSupport.specHelper().createQuerySpecification( sortSpec ) );
                query.prepare( "SELECT ENAME FROM EMP" ); //$NON-NLS-1$
                SqmTestSupport.rows( query.executeQuery() );
                query.close();
                // The count is taken after the first query so that any sessions the adapted
                // profile opens are already included; the second and third iterations must then
                // add none.
                if( i == 0 )
                    afterFirst = countSessions( own );
            }
            assertEquals( afterFirst, countSessions( own ) );
            conn.close();
            // the profile disconnects in a job of its own, so its sessions may take a moment to end
            int afterClose = countSessions( own );
            // The count is polled up to 50 times at 100 ms, about five seconds in all, and the
            // loop stops early once it is back to the baseline.
            for( int wait = 0; afterClose != before && wait < 50; wait++ )
            {
                Thread.sleep( 100 );
                afterClose = countSessions( own );
            }
            assertEquals( before, afterClose );
        }
    }

    /**
     * Counts the rows of Derby's transaction diagnostic table as a measure of open sessions;
     * COUNT(*) always returns exactly one row, so next() is not checked.
     */
    private static int countSessions( Connection own ) throws Exception
    {
        try( Statement stmt = own.createStatement();
             ResultSet rs = stmt.executeQuery( "SELECT COUNT(*) FROM SYSCS_DIAG.TRANSACTION_TABLE" ) ) //$NON-NLS-1$
        {
            rs.next();
            return rs.getInt( 1 );
        }
    }
}
