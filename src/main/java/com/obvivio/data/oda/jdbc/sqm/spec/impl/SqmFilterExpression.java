package com.obvivio.data.oda.jdbc.sqm.spec.impl;

import org.eclipse.datatools.connectivity.oda.spec.result.filter.CustomExpression;

/*
 * CustomExpression that supports an ODA expression variable in an ODA result filter expression.
 */
public class SqmFilterExpression extends CustomExpression
{
}
