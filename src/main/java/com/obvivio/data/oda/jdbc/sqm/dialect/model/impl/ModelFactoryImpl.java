package com.obvivio.data.oda.jdbc.sqm.dialect.model.impl;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.datatools.modelbase.sql.query.QuerySelectStatement;
import org.eclipse.datatools.modelbase.sql.query.ResultColumn;
import org.eclipse.datatools.modelbase.sql.query.ValueExpressionColumn;
import org.eclipse.datatools.modelbase.sql.query.ValueExpressionCombined;
import org.eclipse.datatools.modelbase.sql.query.ValueExpressionFunction;
import org.eclipse.datatools.modelbase.sql.query.impl.SQLQueryModelFactoryImpl;
import org.eclipse.datatools.modelbase.sql.query.impl.SQLQueryModelPackageImpl;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EPackage;

/**
 * Custom SQL query model factory, implementing the EFactory interface.
 * It adds extra method to instantiate derived model objects
 * that support JDBC ODA specific behavior.
 */
public class ModelFactoryImpl extends SQLQueryModelFactoryImpl implements EFactory
{
    // logger of this class
    private static String sm_className = ModelFactoryImpl.class.getName();
    private static Logger sm_logger = Logger.getLogger( sm_className );
    
	public ModelFactoryImpl()
    {
		super();
	}

	/**
     * Overrides the creation of QuerySelectStatement model object
     * to return an extended QuerySelectStatment object that supports JDBC ODA specific behavior.
	 */
	public QuerySelectStatement createQuerySelectStatement()
    {
		// Each create method below returns an Sqm subclass, so every model object built through
		// this factory carries the extended interfaces.
		return new SqmQuerySelectStatementImpl();
	}

    /**
     * Overrides the creation of ResultColumn model object
     * to return an extended ResultColumn object.
     */
    public ResultColumn createResultColumn()
    {
        return new SqmResultColumnImpl();
    }

    /**
     * Overrides the creation of ValueExpressionColumn model object
     * to return an extended ValueExpressionColumn object.
     */
    public ValueExpressionColumn createValueExpressionColumn()
    {
        return new SqmValueExpressionColumnImpl();
    }

    /**
     * Overrides the creation of ValueExpressionCombined model object
     * to return an extended ValueExpressionCombined object.
     */
    public ValueExpressionCombined createValueExpressionCombined()
    {
        return new SqmValueExpressionCombinedImpl();
    }

    /**
     * Overrides the creation of ValueExpressionFunction model object
     * to return an extended ValueExpressionFunction object that supports JDBC ODA specific behavior.
     * @see com.obvivio.data.oda.jdbc.sqm.dialect.model.SqmValueExpressionFunction
     */
    @Override
    public ValueExpressionFunction createValueExpressionFunction()
    {
        // Only this type adds behaviour: without this override, parsed functions would not
        // implement convertToSQLDialectProtocol.
        return new SqmValueExpressionFunctionImpl();
    }
        
    /**
     * Registers an SQM derived-model factory so the SQM manager will use it
     * instead of the default model factory. 
     */
	public static void registerFactory()
	{
        // check if factory already registered; if not, register it     
        String sqmNsURI = "http:///org/eclipse/datatools/modelbase/sql/query/SQLQueryModel.ecore";
        // Looking up the factory resolves the registered descriptor, which creates a new
        // ModelFactoryImpl on each call.
        EFactory registeredSQMFactory= EPackage.Registry.INSTANCE.getEFactory( sqmNsURI );
        // If our factory is already in the registry, the put below is skipped, so calling this
        // method more than once is harmless.
        if( registeredSQMFactory instanceof ModelFactoryImpl )
            return;     // factory already registered
        
        // need to register custom factory
        EPackage.Registry.INSTANCE.put( sqmNsURI,
            new EPackage.Descriptor() {

                // The package is still the default SQL query model package; only the factory is
                // replaced, so the model's namespace and metadata stay the same.
                public EPackage getEPackage()
                {
                    return SQLQueryModelPackageImpl.init();
                }

                // A new factory instance is returned on each call, so no factory state is shared
                // between callers.
                public EFactory getEFactory()
                {
                    return new ModelFactoryImpl();
                }    
            } );

        // Looking up the package and factory for the message resolves the descriptor, so this is
        // done only when FINE is enabled.
        if( sm_logger.isLoggable( Level.FINE ) )
        {
            sm_logger.logp( Level.FINE, sm_className, "registerFactory",
                "Registered {0} EPackage: {1}, EFactory: {2}.",
                new Object[]{
                    sqmNsURI,
                    EPackage.Registry.INSTANCE.getEPackage( sqmNsURI ),
                    EPackage.Registry.INSTANCE.getEFactory( sqmNsURI )
                    } );
        }
	}
}
