/*
 * Tests the extension's specification validator by calling QuerySpecification.validate with a
 * ValidationContext built from the extension's contributor. The context optionally carries a
 * connection made from the profile properties. errors() folds the thrown OdaException, its causes
 * and its chained next exceptions into one string, so a test can assert that several problems are
 * all reported by a single validation. One spec passes both with and without a connection. A
 * second spec combines unsupported syntax and must report all five problems without a connection.
 * A third test checks column names, function use and sort ordinals against a connected context.
 */
package com.obvivio.data.oda.jdbc.sqm.spec.impl;

import static com.obvivio.data.oda.jdbc.sqm.SqmTestSupport.aggregate;
import static com.obvivio.data.oda.jdbc.sqm.SqmTestSupport.column;
import static com.obvivio.data.oda.jdbc.sqm.SqmTestSupport.filter;
import static com.obvivio.data.oda.jdbc.sqm.SqmTestSupport.function;
import static com.obvivio.data.oda.jdbc.sqm.SqmTestSupport.specHelper;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import java.util.Properties;

import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.spec.ExpressionArguments;
import org.eclipse.datatools.connectivity.oda.spec.ExpressionVariable;
import org.eclipse.datatools.connectivity.oda.spec.QuerySpecification;
import org.eclipse.datatools.connectivity.oda.spec.ValidationContext;
import org.eclipse.datatools.connectivity.oda.spec.basequery.AtomicQuery;
import org.eclipse.datatools.connectivity.oda.spec.basequery.CombinedQuery;
import org.eclipse.datatools.connectivity.oda.spec.result.ColumnIdentifier;
import org.eclipse.datatools.connectivity.oda.spec.result.CustomAggregate;
import org.eclipse.datatools.connectivity.oda.spec.result.ResultProjection;
import org.eclipse.datatools.connectivity.oda.spec.result.SortSpecification;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.OrExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.ColumnValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.SimpleValueExpression;
import org.junit.Test;

import com.obvivio.data.oda.jdbc.sqm.SqmTestSupport;

/**
 * Job 9: ExprValidator, the validator ODA loads for the extension, checks a specification's
 * syntax and, with a connection in the validation context, its meaning.
 */
public class ExprValidatorTest
{
    /**
     * The query has three columns, so sort ordinal 3 is valid in the passing test, while ordinal 9
     * triggers the invalid sort column error.
     */
    private static final String QUERY = "SELECT ENAME, SAL, DEPTNO FROM EMP"; //$NON-NLS-1$

    /** A validation context as ODA makes it for the extension, with or without a connection. */
    private static ValidationContext context( boolean connected ) throws Exception
    {
        // The context is tied to this extension's contributor, so validate() uses the validator
        // the extension declares.
        ValidationContext context = new ValidationContext(
                SqmTestSupport.explorer().getExtensionContributor( SqmTestSupport.EXTENSION_ID ) );
        if( connected )
        {
            // The profile properties are copied into a Properties object because the Connection
            // constructor takes that type.
            Properties props = new Properties();
            props.putAll( SqmTestSupport.profileProperties() );
            // Connection is an inner class of ValidationContext, so it has to be created through
            // this context instance.
            context.setConnection( context.new Connection( props ) );
        }
        return context;
    }

    /**
     * Sets an empty result set specification so tests can put a filter, projection or sort on
     * getResultSetSpecification() without a null check.
     */
    private static QuerySpecification spec( String queryText ) throws Exception
    {
        QuerySpecification spec = specHelper().createQuerySpecification();
        spec.setBaseQuery( new AtomicQuery( queryText ) );
        spec.setResultSetSpecification( specHelper().createResultSetSpecification() );
        return spec;
    }

    /** The messages of the validation errors, chained, or null if the spec is valid. */
    private static String errors( QuerySpecification spec, boolean connected ) throws Exception
    {
        try
        {
            // A spec that validates without throwing yields null, which is why the passing test
            // uses assertNull.
            spec.validate( context( connected ) );
            return null;
        }
        catch( OdaException ex )
        {
            StringBuilder messages = new StringBuilder();
            appendMessages( ex, messages );
            return messages.toString();
        }
    }

    /** Appends the messages of an exception, its causes and the exceptions chained to it. */
    private static void appendMessages( Throwable ex, StringBuilder messages )
    {
        // Null ends the recursion for both the cause chain and the next-exception chain. The walk
        // is depth first: an exception with next n1, where n1 has cause c, produces the message
        // order ex, n1, c.
        if( ex == null )
            return;
        messages.append( ex.getMessage() ).append( '\n' );
        appendMessages( ex.getCause(), messages );
        if( ex instanceof OdaException )
            appendMessages( ((OdaException) ex).getNextException(), messages );
    }

    /**
     * Every part must occur in the collected text. A null result fails on the first part with the
     * message "part in null".
     */
    private static void assertErrors( String errors, String... parts )
    {
        for( String part : parts )
            assertTrue( part + " in " + errors, errors != null && errors.contains( part ) ); //$NON-NLS-1$
    }

    @Test
    public void validSpecPassesWithAndWithoutConnection() throws Exception
    {
        QuerySpecification spec = spec( QUERY );
        spec.getResultSetSpecification().setFilterSpecification( filter( "3", column( "SAL" ), 1000 ) ); //$NON-NLS-1$ //$NON-NLS-2$
        ResultProjection projection = specHelper().createResultProjection();
        // The projection aggregates SAL with SUM, hides ENAME and adds a computed CEIL column over
        // SAL with 1 as its last argument.
        projection.setProjection( new ColumnIdentifier( "SAL" ), aggregate( "SUM", "SAL" ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        projection.hideResultColumn( new ColumnIdentifier( "ENAME" ) ); //$NON-NLS-1$
        projection.addResultColumn( new ExpressionVariable( function( "CEIL", column( "SAL" ), 1 ) ) ); //$NON-NLS-1$ //$NON-NLS-2$
        spec.getResultSetSpecification().setResultProjection( projection );
        SortSpecification sort = specHelper().createSortSpecification();
        sort.addSortKey( new ColumnIdentifier( 3 ), SortSpecification.ORDERING_ASC );
        spec.getResultSetSpecification().setSortSpecification( sort );
        // The same spec is validated twice, so a connection must not introduce errors into a spec
        // that passes syntax checks.
        assertNull( errors( spec, false ) );
        assertNull( errors( spec, true ) );
    }

    @Test
    public void syntaxErrorsAreReportedChained() throws Exception
    {
        QuerySpecification left = spec( "SELECT ENAME, DEPTNO FROM EMP" ); //$NON-NLS-1$
        QuerySpecification right = spec( "SELECT DEPTNO, DNAME FROM DEPT" ); //$NON-NLS-1$
        // Joining the two atomic queries with an OR condition is what produces the "An OR
        // condition is not supported" message asserted below.
        OrExpression or = new OrExpression();
        or.add( filter( "0", new ColumnValueExpression( new ColumnIdentifier( "DEPTNO", left ) ), //$NON-NLS-1$ //$NON-NLS-2$
                new ColumnValueExpression( new ColumnIdentifier( "DEPTNO", right ) ) ) ); //$NON-NLS-1$
        or.add( filter( "0", new ColumnValueExpression( new ColumnIdentifier( "ENAME", left ) ), //$NON-NLS-1$ //$NON-NLS-2$
                new ColumnValueExpression( new ColumnIdentifier( "DNAME", right ) ) ) ); //$NON-NLS-1$
        CombinedQuery combined = new CombinedQuery();
        combined.setCombinedQuery( left, right, combined.createCombinedCondition( or ) );
        QuerySpecification spec = specHelper().createQuerySpecification();
        spec.setBaseQuery( combined );
        spec.setResultSetSpecification( specHelper().createResultSetSpecification() );

        // a filter of another extension
        spec.getResultSetSpecification().setFilterSpecification( SqmTestSupport.explorer().getExtensionFilterDefinition(
                "com.obvivio.data.oda.jdbc.sqm.tests.otherResultSetExtension", "0" ) //$NON-NLS-1$ //$NON-NLS-2$
                .createExpression( new ExpressionVariable( column( "ENAME" ) ), new ExpressionArguments().addValue( 1 ) ) ); //$NON-NLS-1$
        ResultProjection projection = specHelper().createResultProjection();
        CustomAggregate count = aggregate( "COUNT", "ENAME" ); //$NON-NLS-1$ //$NON-NLS-2$
        // Ignoring duplicates while including nulls is a combination the validator rejects for
        // COUNT.
        count.setIgnoreDuplicateValues( true );
        count.setIgnoreNullValues( false );
        projection.setProjection( new ColumnIdentifier( "ENAME" ), count ); //$NON-NLS-1$
        CustomAggregate sum = aggregate( "SUM", "SAL" ); //$NON-NLS-1$ //$NON-NLS-2$
        // Including nulls is rejected for SUM.
        sum.setIgnoreNullValues( false );
        projection.setProjection( new ColumnIdentifier( "SAL" ), sum ); //$NON-NLS-1$
        // An anonymous SimpleValueExpression reports its variable type as INSTANCE_OF, which the
        // validator does not accept as an aggregate input.
        CustomAggregate max = SqmTestSupport.explorer().getExtensionAggregateDefinition( SqmTestSupport.EXTENSION_ID, "MAX" ) //$NON-NLS-1$
                .createExpression( new ExpressionVariable( new SimpleValueExpression( "java.lang.String" ) //$NON-NLS-1$
                {
                    // a variable of an instance type
                    @Override
                    public ExpressionVariable.VariableType getVariableType()
                    {
                        return ExpressionVariable.VariableType.INSTANCE_OF;
                    }
                } ) );
        projection.setProjection( new ColumnIdentifier( "DEPTNO" ), max ); //$NON-NLS-1$
        spec.getResultSetSpecification().setResultProjection( projection );

        // All five messages are expected from a single unconnected validation, which shows that
        // the validator chains every error instead of stopping at the first.
        assertErrors( errors( spec, false ), "is not a " + SqmFilterExpression.class.getName(), //$NON-NLS-1$
                "COUNT cannot ignore duplicate values and include null values", //$NON-NLS-1$
                "Sum cannot include null values", "Cannot support this type of ExpressionVariable", //$NON-NLS-1$ //$NON-NLS-2$
                "An OR condition is not supported" ); //$NON-NLS-1$
    }

    @Test
    public void meaningIsCheckedWithAConnection() throws Exception
    {
        QuerySpecification spec = spec( QUERY );
        SortSpecification sort = specHelper().createSortSpecification();
        // Ordinal 9 lies beyond the three columns of QUERY, and the message asserted below must
        // include "ordinal= 9".
        sort.addSortKey( new ColumnIdentifier( 9 ), SortSpecification.ORDERING_ASC );
        spec.getResultSetSpecification().setSortSpecification( sort );
        ResultProjection projection = specHelper().createResultProjection();
        projection.addResultColumn( new ExpressionVariable( function( "ROUND", column( "SAL" ), 2 ) ) ); //$NON-NLS-1$ //$NON-NLS-2$
        spec.getResultSetSpecification().setResultProjection( projection );
        // NOPE is not a column of EMP, so this error can only come from a check against the
        // query's real columns.
        spec.getResultSetSpecification().setFilterSpecification( filter( "0", column( "NOPE" ), 1 ) ); //$NON-NLS-1$ //$NON-NLS-2$
        assertErrors( errors( spec, true ), "Unable to resolve the column", "NOPE", //$NON-NLS-1$ //$NON-NLS-2$
                "does not support the ROUND function", "Invalid sort column", "ordinal= 9" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        // In the passing test, CEIL with 1 as its last argument is accepted; in this separate
        // spec, the same function with 2 must be rejected under a connection.
        QuerySpecification ceil = spec( QUERY );
        projection = specHelper().createResultProjection();
        projection.addResultColumn( new ExpressionVariable( function( "CEIL", column( "SAL" ), 2 ) ) ); //$NON-NLS-1$ //$NON-NLS-2$
        ceil.getResultSetSpecification().setResultProjection( projection );
        assertErrors( errors( ceil, true ), "does not support the CEIL function" ); //$NON-NLS-1$
    }
}
