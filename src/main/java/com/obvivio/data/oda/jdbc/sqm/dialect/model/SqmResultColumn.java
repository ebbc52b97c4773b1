package com.obvivio.data.oda.jdbc.sqm.dialect.model;

import org.eclipse.datatools.modelbase.sql.query.ResultColumn;

/**
 *
 * Specialized ResultColumn model class to satisfy model interface requirements.
 */
public interface SqmResultColumn extends ResultColumn
{
}
