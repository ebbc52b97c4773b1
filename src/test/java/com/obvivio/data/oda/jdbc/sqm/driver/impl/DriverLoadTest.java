/*
 * Checks that the driver loads through ODA's manifest lookup by its data source id and opens on
 * the Derby database from plain URL properties or from profile properties. It also checks that a
 * query with one parameter returns the right rows. A third test checks that every static String
 * field of Messages received its text.
 */
package com.obvivio.data.oda.jdbc.sqm.driver.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Properties;

import org.eclipse.datatools.connectivity.IConnectionProfile;
import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.junit.Test;

import com.ibm.icu.util.ULocale;
import com.obvivio.data.oda.jdbc.sqm.SqmTestSupport;
import com.obvivio.data.oda.jdbc.sqm.nls.Messages;

/**
 * Jobs 1-3: the host loads the driver by its data source id, a connection opens on a
 * Derby database, and a query with a parameter returns its rows.
 */
public class DriverLoadTest
{
    private static final String PARAM_QUERY = "SELECT ENAME, SAL FROM EMP WHERE DEPTNO = ? ORDER BY ENAME"; //$NON-NLS-1$

    @Test
    public void hostLoadsDriverAndRunsAParameterQuery() throws Exception
    {
        // open goes through OdaDriver, so the connection and query are the consumer helper's
        // wrappers around this plug-in's objects.
        IConnection conn = SqmTestSupport.open( SqmTestSupport.urlProperties() );
        assertTrue( conn.isOpen() );

        IQuery query = conn.newQuery( SqmTestSupport.DATA_SET_ID );
        query.prepare( PARAM_QUERY );
        // Department 20 holds Clark and Davis; rows reads every value with getString, so the
        // DOUBLE salaries come back as 1500.0 and 3000.0.
        query.setInt( 1, 20 );
        assertEquals( Arrays.asList( Arrays.asList( "Clark", "1500.0" ), Arrays.asList( "Davis", "3000.0" ) ), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                SqmTestSupport.rows( query.executeQuery() ) );
        // the host's query is this plug-in's SqmQuery
        assertEquals( PARAM_QUERY, SqmTestSupport.invoke( query, "getEffectiveQueryText" ) ); //$NON-NLS-1$
        query.close();
        conn.close();
        assertFalse( conn.isOpen() );
    }

    @Test
    public void opensByProfilePropertiesAndSavesTheLocaleOnTheProfile() throws Exception
    {
        SqmTestSupport.startPlatform();
        // Built directly rather than through OdaDriver, so the connection can be cast to
        // SqmProfileConnection to reach its profile.
        SqmProfileConnection conn = (SqmProfileConnection)
                new SqmJdbcDriver().getConnection( SqmTestSupport.DATA_SOURCE_ID );
        conn.open( SqmTestSupport.profileProperties() );
        // Set after open; the assert below shows the locale lands in the profile's base
        // properties.
        conn.setLocale( ULocale.CANADA_FRENCH );

        IConnectionProfile profile = conn.getDbProfile();
        assertEquals( ULocale.CANADA_FRENCH,
                profile.getBaseProperties().get( SqmProfileConnection.APPL_ULOCALE_PROP ) );
        IQuery query = conn.newQuery( SqmTestSupport.DATA_SET_ID );
        query.prepare( PARAM_QUERY );
        // Department 30 holds Evans and Fo_rd, hence two rows.
        query.setInt( 1, 30 );
        assertEquals( 2, SqmTestSupport.rows( query.executeQuery() ).size() );
        conn.close();
        assertFalse( conn.isOpen() );
    }

    @Test
    public void everyMessageHasItsText() throws Exception
    {
        for( Field field : Messages.class.getFields() )
        {
            // Only static String fields are messages; the rest are skipped.
            if( field.getType() != String.class || ! Modifier.isStatic( field.getModifiers() ) )
                continue;
            String text = (String) field.get( null );
            assertNotNull( field.getName(), text );
            // Eclipse NLS fills a field with no key in its bundle with a text starting this way,
            // so a missing key fails here.
            assertFalse( field.getName(), text.startsWith( "NLS missing message" ) ); //$NON-NLS-1$
        }
    }
}
