/*
 * Routing table node named "+" that loads producer routings on a wildcard miss. For a segment
 * without a double quote, it calls RoutingUtils with the root table, this table, and
 * storeID("segment"), then retries with an exact lookup.
 */
package com.norbevia.portal.fragment.routing;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.utils.IContext;

import java.util.ArrayList;
import java.util.Collections;

public class DynamicProducerRoutingTable extends RoutingTable
{
	private IContext context;
	private RoutingTable rootRouting;
	private ServiceLogger logger;
	
	public DynamicProducerRoutingTable(RoutingTable rootRouting, IContext context, ServiceLogger logger)
	{
		super("+", "");
		this.logger = logger!=null?logger.cloneForClass(DynamicProducerRoutingTable.class):null;
		this.context = context;
		this.rootRouting = rootRouting;
	}
	
	protected RoutingTable findRoutingEntry(String segment, boolean useWildCard)
	{
		RoutingTable entry = super.findRoutingEntry(segment, useWildCard);
		if (useWildCard && (entry == null) && (segment.indexOf('"') == -1))
		{
			// The root table is passed alongside this table, so the added routings can be placed
			// relative to the root as well as here.
			RoutingUtils.addProducerRoutings(this.rootRouting, this, "storeID(\"" + segment+"\")", context, logger);
	
			// The exact retry means a segment that still cannot be found yields null rather than
			// looping.
			entry = findRoutingEntry(segment, false);
		}
		return entry;
	}
	
	protected void createRoutingEntries()
	{
		if (this.routingEntries == null)
		{
			// Entries go into a synchronized list because lookups can add routings to it.
			this.routingEntries = Collections.synchronizedList(new ArrayList());
		}
	}

}
