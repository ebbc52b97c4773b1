package com.obvivio.data.oda.jdbc.sqm;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IDriver;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.consumer.helper.OdaDriver;
import org.eclipse.datatools.connectivity.oda.spec.ExpressionArguments;
import org.eclipse.datatools.connectivity.oda.spec.ExpressionVariable;
import org.eclipse.datatools.connectivity.oda.spec.ValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.manifest.ResultExtensionExplorer;
import org.eclipse.datatools.connectivity.oda.spec.result.ColumnIdentifier;
import org.eclipse.datatools.connectivity.oda.spec.result.CustomAggregate;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.CustomExpression;
import org.eclipse.datatools.connectivity.oda.spec.util.QuerySpecificationHelper;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.ColumnValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.CombinedValueExpressionOperator;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.CustomFunction;
import org.eclipse.datatools.connectivity.oda.util.manifest.ManifestExplorer;

/**
 * Test helper: starts BIRT's plain-Java platform once, creates an embedded Derby database
 * with sample tables, and opens connections through the ODA driver the host loads.
 */
public final class SqmTestSupport
{
    public static final String DATA_SOURCE_ID = "com.obvivio.data.oda.jdbc.sqm"; //$NON-NLS-1$
    public static final String DATA_SET_ID = "org.eclipse.birt.report.data.oda.jdbc.dbprofile.sqbDataSet"; //$NON-NLS-1$
    public static final String DERBY_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver"; //$NON-NLS-1$

    public static final String EXTENSION_ID = DATA_SOURCE_ID + ".sqmResultSetExtension"; //$NON-NLS-1$

    private static String sm_derbyUrl;

    private SqmTestSupport() {}

    /**
     * Idempotent: the platform is started only while it has no extension registry, so every helper
     * can call this before it touches the host.
     */
    public static synchronized void startPlatform() throws Exception
    {
        if( Platform.getExtensionRegistry() == null )
            Platform.startup( new PlatformConfig() );
    }

    /** Returns the URL of an embedded Derby database holding the EMP and DEPT tables. */
    public static synchronized String derbyUrl() throws Exception
    {
        // The in-memory database lives as long as the JVM, so the tables are created once and
        // later calls return the cached URL.
        if( sm_derbyUrl != null )
            return sm_derbyUrl;
        // Loads Derby's embedded driver class so that DriverManager can find it for the URL below.
        Class.forName( DERBY_DRIVER );
        // "create=true" creates the in-memory database on the first connection.
        String url = "jdbc:derby:memory:sqmtest;create=true"; //$NON-NLS-1$
        try( Connection conn = DriverManager.getConnection( url );
             Statement stmt = conn.createStatement() )
        {
            // The tests expect exactly these rows: department 10 holds Adams 1000 and Blake 2000,
            // 20 holds Clark 1500 and Davis 3000, 30 holds Evans 2500 and Fo_rd 800.
            stmt.executeUpdate( "CREATE TABLE DEPT (DEPTNO INT, DNAME VARCHAR(20))" ); //$NON-NLS-1$
            stmt.executeUpdate( "INSERT INTO DEPT VALUES (10, 'Sales'), (20, 'Research'), (30, 'Finance')" ); //$NON-NLS-1$
            // COMM is NULL for Blake, Davis and Fo_rd and 0 for Evans, so null tests can tell zero
            // from null; the underscore in "Fo_rd" is what the LIKE escape tests match.
            stmt.executeUpdate( "CREATE TABLE EMP (EMPNO INT, ENAME VARCHAR(20), DEPTNO INT, SAL DOUBLE, COMM DOUBLE)" ); //$NON-NLS-1$
            stmt.executeUpdate( "INSERT INTO EMP VALUES " + //$NON-NLS-1$
                    "(1, 'Adams', 10, 1000, 100), (2, 'Blake', 10, 2000, NULL), (3, 'Clark', 20, 1500, 50), " + //$NON-NLS-1$
                    "(4, 'Davis', 20, 3000, NULL), (5, 'Evans', 30, 2500, 0), (6, 'Fo_rd', 30, 800, NULL)" ); //$NON-NLS-1$
        }
        // The URL is cached only after every statement has succeeded.
        sm_derbyUrl = url;
        return url;
    }

    /** The plain ODA JDBC connection properties of the test database. */
    public static Properties urlProperties() throws Exception
    {
        Properties props = new Properties();
        // Connection properties of the plain ODA JDBC driver, as opposed to the profile properties
        // below.
        props.setProperty( "odaDriverClass", DERBY_DRIVER ); //$NON-NLS-1$
        props.setProperty( "odaURL", derbyUrl() ); //$NON-NLS-1$
        return props;
    }

    /** The DTP database profile properties of the test database, for a transient profile. */
    public static Properties profileProperties() throws Exception
    {
        Properties props = new Properties();
        props.setProperty( "org.eclipse.datatools.connectivity.oda.profile.db.provider.id", //$NON-NLS-1$
                "org.eclipse.datatools.connectivity.db.generic.connectionProfile" ); //$NON-NLS-1$
        props.setProperty( "driverClass", DERBY_DRIVER ); //$NON-NLS-1$
        props.setProperty( "URL", derbyUrl() ); //$NON-NLS-1$
        props.setProperty( "username", "" ); //$NON-NLS-1$ //$NON-NLS-2$
        props.setProperty( "password", "" ); //$NON-NLS-1$ //$NON-NLS-2$
        // The jar list holds the location that Derby's driver class was loaded from, taken from
        // its code source.
        props.setProperty( "jarList", new File( Class.forName( DERBY_DRIVER ) //$NON-NLS-1$
                .getProtectionDomain().getCodeSource().getLocation().toURI() ).getPath() );
        return props;
    }

    /** Calls a public no-argument method of the driver object behind an ODA consumer wrapper. */
    public static Object invoke( Object odaObject, String methodName ) throws Exception
    {
        // Calls only methods without arguments: the wrapper is given empty type and value arrays.
        // An exception from the called method comes back wrapped in an InvocationTargetException.
        return odaObject.getClass().getMethod( "findAndInvokeMethod", String.class, Class[].class, Object[].class ) //$NON-NLS-1$
                .invoke( odaObject, methodName, new Class[0], new Object[0] );
    }

    /** Creates a filter of the plug-in's dynamic result set extension, as ODA's explorer defines it. */
    public static CustomExpression filter( String operatorId, ValueExpression variable, Object... values )
            throws Exception
    {
        ExpressionArguments args = new ExpressionArguments();
        // Values are added in the order given; a filter without values gets empty arguments.
        for( Object value : values )
            args.addValue( value );
        // The filter definition is looked up by its operator id within this plug-in's extension.
        return explorer().getExtensionFilterDefinition( EXTENSION_ID, operatorId )
                .createExpression( new ExpressionVariable( variable ), args );
    }

    /** Creates a function of the plug-in's dynamic result set extension with its arguments. */
    public static CustomFunction function( String functionId, Object... args ) throws Exception
    {
        CustomFunction function = explorer()
                .getExtensionFunctionDefinition( EXTENSION_ID, functionId ).createExpression();
        // Arguments are appended in order after those the definition creates.
        for( Object arg : args )
            function.getArguments().addValue( arg );
        return function;
    }

    /** Creates an aggregate of the plug-in's dynamic result set extension on a result set column. */
    public static CustomAggregate aggregate( String aggregateId, String column ) throws Exception
    {
        // The aggregate's input is a result set column named as written.
        return explorer().getExtensionAggregateDefinition( EXTENSION_ID, aggregateId )
                .createExpression( new ExpressionVariable( new ColumnIdentifier( column ) ) );
    }

    /** The combined value expression operator of the given id, as the extension supports it. */
    public static CombinedValueExpressionOperator operator( String operatorId ) throws Exception
    {
        return explorer()
                .getExtensionCombinedOperatorDefinition( EXTENSION_ID, operatorId ).getOperator();
    }

    public static ColumnValueExpression column( String name )
    {
        return new ColumnValueExpression( new ColumnIdentifier( name ) );
    }

    /** ODA's explorer of dynamic result set extensions, in the started host. */
    public static ResultExtensionExplorer explorer() throws Exception
    {
        // ODA's explorer reads extension manifests, so the platform must be up first.
        startPlatform();
        return ResultExtensionExplorer.getInstance();
    }

    /** The helper that builds specifications with the plug-in's extension factory. */
    public static QuerySpecificationHelper specHelper() throws Exception
    {
        startPlatform();
        return new QuerySpecificationHelper( EXTENSION_ID );
    }

    /** Loads the driver through ODA's manifest lookup, as a consumer does. */
    public static IDriver loadDriver() throws Exception
    {
        startPlatform();
        // Goes through the manifest of DATA_SOURCE_ID, so the test runs whichever driver class
        // that manifest names.
        return new OdaDriver( ManifestExplorer.getInstance().getExtensionManifest( DATA_SOURCE_ID ) );
    }

    /** Opens a connection through the ODA driver with the given properties. */
    public static IConnection open( Properties props ) throws Exception
    {
        IConnection conn = loadDriver().getConnection( DATA_SOURCE_ID );
        conn.open( props );
        return conn;
    }

    /** Reads all rows of the result set, each row as a list of its column values. */
    public static List<List<Object>> rows( IResultSet rs ) throws Exception
    {
        // Columns are numbered from 1 up to the count, JDBC style.
        int columnCount = rs.getMetaData().getColumnCount();
        List<List<Object>> rows = new ArrayList<List<Object>>();
        while( rs.next() )
        {
            List<Object> row = new ArrayList<Object>();
            for( int i = 1; i <= columnCount; i++ )
                row.add( rs.getString( i ) );
            rows.add( row );
        }
        // The result set is closed once it has been read, so the caller cannot read it again.
        rs.close();
        return rows;
    }
}
