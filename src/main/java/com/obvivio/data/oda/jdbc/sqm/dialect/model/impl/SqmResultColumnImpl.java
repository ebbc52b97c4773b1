package com.obvivio.data.oda.jdbc.sqm.dialect.model.impl;

import com.obvivio.data.oda.jdbc.sqm.dialect.model.SqmResultColumn;

import org.eclipse.datatools.modelbase.sql.query.impl.ResultColumnImpl;

/**
 *
 * Specialized ResultColumn model class implementation to satisfy model interface requirements.
 */
public class SqmResultColumnImpl extends ResultColumnImpl 
    implements SqmResultColumn
{
}
