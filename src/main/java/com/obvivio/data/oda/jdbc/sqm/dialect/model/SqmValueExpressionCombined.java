package com.obvivio.data.oda.jdbc.sqm.dialect.model;

import org.eclipse.datatools.modelbase.sql.query.ValueExpressionCombined;

/**
 *
 * Specialized ValueExpressionCombined model class to satisfy model interface requirements.
 */
public interface SqmValueExpressionCombined extends ValueExpressionCombined
{
}
