/*
 * Routing table node named "+" that populates itself on demand. When a wildcard lookup misses for
 * a segment containing no double quote, it asks RoutingUtils to add portlet routings for
 * storeID("segment") and then retries the lookup. The new routings are added as this table's own
 * entries.
 */
package com.norbevia.portal.fragment.routing;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.utils.IContext;

import java.util.ArrayList;
import java.util.Collections;

public class DynamicPortletRoutingTable extends RoutingTable
{
	private IContext context;
	private boolean wsrp;
	private String producerStoreID;
	private ServiceLogger logger;
	
	public DynamicPortletRoutingTable(IContext context, boolean wsrp, String producerStoreID, ServiceLogger logger)
	{
		super("+", "");
		this.logger = logger!=null?logger.cloneForClass(DynamicPortletRoutingTable.class):null;
		this.context = context;
		this.wsrp = wsrp;
		this.producerStoreID = producerStoreID;
	}
	
	protected RoutingTable findRoutingEntry(String segment, boolean useWildCard)
	{
		RoutingTable entry = super.findRoutingEntry(segment, useWildCard);
		// Segments containing '"' are not looked up, because the segment is placed inside double
		// quotes in the storeID expression.
		if (useWildCard && (entry == null) && (segment.indexOf('"') == -1))
		{
			RoutingUtils.addPortletRoutings(this, "storeID(\"" + segment+"\")", context, wsrp, this.producerStoreID, logger);
	
			// The retry uses an exact lookup, so a second miss returns null instead of triggering
			// another load.
			entry = findRoutingEntry(segment, false);
		}
		return entry;
	}
	
	protected void createRoutingEntries()
	{
		if (this.routingEntries == null)
		{
			// A synchronized list is used because entries can be added while lookups are in
			// progress.
			this.routingEntries = Collections.synchronizedList(new ArrayList());
		}
	}
}
