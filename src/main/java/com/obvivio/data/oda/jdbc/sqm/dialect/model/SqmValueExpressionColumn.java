package com.obvivio.data.oda.jdbc.sqm.dialect.model;

import org.eclipse.datatools.modelbase.sql.query.ValueExpressionColumn;

/**
 *
 * Specialized ValueExpressionColumn model class to satisfy model interface requirements.
 */
public interface SqmValueExpressionColumn extends ValueExpressionColumn
{
}
