package com.obvivio.data.oda.jdbc.sqm.dialect.model;

import org.eclipse.datatools.modelbase.sql.query.QuerySelectStatement;

/**
 *
 * Specialized QuerySelectStatement model class to satisfy model interface requirements.
 */
public interface SqmQuerySelectStatement extends QuerySelectStatement
{
}
