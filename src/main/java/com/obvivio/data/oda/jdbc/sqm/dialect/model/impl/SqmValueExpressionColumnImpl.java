package com.obvivio.data.oda.jdbc.sqm.dialect.model.impl;

import com.obvivio.data.oda.jdbc.sqm.dialect.model.SqmValueExpressionColumn;

import org.eclipse.datatools.modelbase.sql.query.impl.ValueExpressionColumnImpl;

/**
 *
 * Specialized ValueExpressionColumn model class implementation to satisfy model interface requirements.
 */
public class SqmValueExpressionColumnImpl extends ValueExpressionColumnImpl 
    implements SqmValueExpressionColumn
{
}
