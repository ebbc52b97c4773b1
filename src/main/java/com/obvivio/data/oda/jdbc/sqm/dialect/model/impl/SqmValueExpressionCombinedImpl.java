package com.obvivio.data.oda.jdbc.sqm.dialect.model.impl;

import com.obvivio.data.oda.jdbc.sqm.dialect.model.SqmValueExpressionCombined;

import org.eclipse.datatools.modelbase.sql.query.impl.ValueExpressionCombinedImpl;

/**
 *
 * Specialized ValueExpressionCombined model class implementation to satisfy model interface requirements.
 */
public class SqmValueExpressionCombinedImpl extends ValueExpressionCombinedImpl 
    implements SqmValueExpressionCombined
{
}
