package com.obvivio.data.oda.jdbc.sqm.dialect.model.impl;

import com.obvivio.data.oda.jdbc.sqm.dialect.model.SqmQuerySelectStatement;

import org.eclipse.datatools.modelbase.sql.query.impl.QuerySelectStatementImpl;

/**
 *
 * Specialized QuerySelectStatement model class implementation to satisfy model interface requirements.
 */
public class SqmQuerySelectStatementImpl extends QuerySelectStatementImpl 
    implements SqmQuerySelectStatement
{
}
