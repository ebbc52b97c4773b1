/*
 * Sets a custom function's ODA data type from its function id. The two-argument constructor and
 * setInitializationData both call initializeOdaDataType after their superclass call, so the type
 * follows the id. The no-argument constructor does not set the type itself and relies on a later
 * setInitializationData call.
 */
package com.obvivio.data.oda.jdbc.sqm.spec.impl;

import java.sql.Types;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.CustomFunction;

/*
 * Custom function whose ODA data type is derived from its function id.
 */
public class SqmFunction extends CustomFunction
{
	public SqmFunction( String extensionId, String id )
	{
		super( extensionId, id );
		initializeOdaDataType();
	}
	
	public SqmFunction( )
	{
	}
	
    /*
     * @see org.eclipse.datatools.connectivity.oda.spec.valueexpr.CustomFunction#setInitializationData(org.eclipse.core.runtime.IConfigurationElement, java.lang.String, java.lang.Object)
     */
    @Override
    public void setInitializationData( IConfigurationElement exprElement, String propertyName, Object data )
            throws CoreException
    {
        super.setInitializationData( exprElement, propertyName, data );
        initializeOdaDataType();
    }

	private void initializeOdaDataType() 
	{
		final String functionId = getId();
        // The literal is compared first so that a null id does not throw. A null or any unlisted
        // id gets UNKNOWN_ODA_DATA_TYPE, while "CURRENT_TIMESTAMP" maps to Types.TIMESTAMP.
        if ("CURRENT_DATE".equals( functionId ) )
        	setOdaDataType( Types.DATE );
        else if ("CURRENT_TIMESTAMP".equals( functionId ) )
        	setOdaDataType( Types.TIMESTAMP );
        else
        	setOdaDataType( UNKNOWN_ODA_DATA_TYPE );
	}

}
