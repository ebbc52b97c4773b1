/*
 * Rewrites one base query for several database vendors and checks that each rewritten text spells
 * identifiers, functions and operators the way that vendor does. rewrite builds a transient
 * profile from the Derby profile properties with only the vendor and version swapped, then adds
 * the given expressions as result columns of a specification. It returns the execution text that
 * SqmQuery.parse produces for them. Only fragments are compared, so the rest of each statement may
 * take any form.
 */
package com.obvivio.data.oda.jdbc.sqm.dialect;

import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.eclipse.datatools.connectivity.IConnectionProfile;
import org.eclipse.datatools.connectivity.ProfileManager;
import org.eclipse.datatools.connectivity.oda.spec.ExpressionVariable;
import org.eclipse.datatools.connectivity.oda.spec.QuerySpecification;
import org.eclipse.datatools.connectivity.oda.spec.ValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.ResultProjection;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.CombinedValueExpression;
import org.junit.Test;

import com.obvivio.data.oda.jdbc.sqm.SqmTestSupport;
import com.obvivio.data.oda.jdbc.sqm.driver.impl.SqmQuery;

/**
 * Job 10: a rewritten statement is written in the dialect of the database definition that
 * DTP's registry holds for the profile's vendor and version.
 */
public class SQLDialectTest
{
    /**
     * Only builds and returns text; no statement is executed here, so any vendor can be named
     * although the URL points at Derby.
     */
    private static String rewrite( String vendor, String version, String queryText, Object... addedColumns )
            throws Exception
    {
        Properties props = new Properties();
        props.putAll( SqmTestSupport.profileProperties() );
        // The Derby driver and URL are set again under the connectivity db key names, beside the
        // keys that profileProperties fills.
        props.setProperty( "org.eclipse.datatools.connectivity.db.driverClass", SqmTestSupport.DERBY_DRIVER ); //$NON-NLS-1$
        props.setProperty( "org.eclipse.datatools.connectivity.db.URL", SqmTestSupport.derbyUrl() ); //$NON-NLS-1$
        props.setProperty( "org.eclipse.datatools.connectivity.db.vendor", vendor ); //$NON-NLS-1$
        props.setProperty( "org.eclipse.datatools.connectivity.db.version", version ); //$NON-NLS-1$
        IConnectionProfile profile = ProfileManager.getInstance().createTransientProfile(
                "org.eclipse.datatools.connectivity.db.generic.connectionProfile", props ); //$NON-NLS-1$

        ResultProjection projection = SqmTestSupport.specHelper().createResultProjection();
        // Each added column becomes an ExpressionVariable appended to the projection; an argument
        // that is not a ValueExpression fails this cast.
        for( Object column : addedColumns )
            projection.addResultColumn( new ExpressionVariable( (ValueExpression) column ) );
        QuerySpecification spec = SqmTestSupport.specHelper().createQuerySpecification( projection );
        return SqmQuery.parse( queryText, spec, profile, false ).getSQLTextForExecution();
    }

    private static CombinedValueExpression concat( String left, String right ) throws Exception
    {
        // Joins two columns with the extension's Concatenate operator, so the SQL Server case can
        // show how that vendor writes concatenation.
        return new CombinedValueExpression( SqmTestSupport.column( left ),
                SqmTestSupport.operator( "Concatenate" ), SqmTestSupport.column( right ) ); //$NON-NLS-1$
    }

    private static void assertContains( String text, String... fragments )
    {
        // Every fragment must occur; the failure message holds the fragment and the whole text, so
        // a mismatch shows what was written instead.
        for( String fragment : fragments )
            assertTrue( fragment + " in " + text, text.contains( fragment ) ); //$NON-NLS-1$
    }

    @Test
    public void writesEachVendorsDialect() throws Exception
    {
        // rewrite reaches ProfileManager before specHelper starts the platform, so the platform is
        // started here first.
        SqmTestSupport.startPlatform();
        String query = "SELECT ENAME, SAL FROM EMP"; //$NON-NLS-1$
        // Postgres: identifiers come out double-quoted and function names in lower case, as in
        // char_length("ENAME").
        assertContains( rewrite( "postgres", "8.x", query, //$NON-NLS-1$ //$NON-NLS-2$
                SqmTestSupport.function( "CHAR_LENGTH", SqmTestSupport.column( "ENAME" ) ), //$NON-NLS-1$ //$NON-NLS-2$
                SqmTestSupport.function( "CURRENT_DATE" ) ), //$NON-NLS-1$
                "SELECT \"ENAME\", \"SAL\", char_length(\"ENAME\")", "current_date", "FROM \"EMP\"" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // SQL Server: CHAR_LENGTH becomes LEN, CEIL becomes CEILING with only its column kept,
        // TRIM becomes LTRIM(RTRIM(...)) and concatenation becomes +.
        assertContains( rewrite( "SQL Server", "2008", query, //$NON-NLS-1$ //$NON-NLS-2$
                SqmTestSupport.function( "CHAR_LENGTH", SqmTestSupport.column( "ENAME" ) ), //$NON-NLS-1$ //$NON-NLS-2$
                SqmTestSupport.function( "CEIL", SqmTestSupport.column( "SAL" ), 1 ), //$NON-NLS-1$ //$NON-NLS-2$
                SqmTestSupport.function( "TRIM", SqmTestSupport.column( "ENAME" ) ), //$NON-NLS-1$ //$NON-NLS-2$
                concat( "ENAME", "SAL" ) ), //$NON-NLS-1$ //$NON-NLS-2$
                "LEN(ENAME)", "CEILING(SAL)", "LTRIM(RTRIM(ENAME))", "ENAME + SAL" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        // Oracle: only the column named VARCHAR2 is quoted while the alias E stays; CHAR_LENGTH
        // becomes LENGTH and CURRENT_DATE is wrapped in TRUNC.
        assertContains( rewrite( "Oracle", "11", "SELECT E.ENAME, E.VARCHAR2 FROM EMP E", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                SqmTestSupport.function( "CHAR_LENGTH", SqmTestSupport.column( "ENAME" ) ), //$NON-NLS-1$ //$NON-NLS-2$
                SqmTestSupport.function( "CURRENT_DATE" ) ), //$NON-NLS-1$
                "\"VARCHAR2\"", "LENGTH(ENAME)", "TRUNC(CURRENT_DATE)", "FROM EMP E" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        // Informix: CURRENT_DATE is written TODAY and CURRENT_TIMESTAMP CURRENT, each followed by
        // an AS alias.
        assertContains( rewrite( "Informix", "10", query, //$NON-NLS-1$ //$NON-NLS-2$
                SqmTestSupport.function( "CURRENT_DATE" ), //$NON-NLS-1$
                SqmTestSupport.function( "CURRENT_TIMESTAMP" ) ), //$NON-NLS-1$
                "TODAY AS", "CURRENT AS" ); //$NON-NLS-1$ //$NON-NLS-2$
        // DB2: CHAR_LENGTH gets CODEUNITS32 as a second argument.
        assertContains( rewrite( "DB2 UDB", "V9.1", query, //$NON-NLS-1$ //$NON-NLS-2$
                SqmTestSupport.function( "CHAR_LENGTH", SqmTestSupport.column( "ENAME" ) ) ), //$NON-NLS-1$ //$NON-NLS-2$
                "CHAR_LENGTH(ENAME, CODEUNITS32)" ); //$NON-NLS-1$
    }
}
