/*
 * Tree of URI rewrite rules. Each node holds a segment name, a replacement template, a set flag,
 * child nodes and a parent link. resolve walks the path's segments down the tree, then merges
 * templates from the deepest matched node back toward the root. Templates can substitute $uri,
 * $path, $query, $ref and $segment[n], and a set node stops the upward climb. At the root,
 * resolution repeats until the result stops changing. Tables are read from XML with parse and
 * addRoutingsFromStream, and written back with writeXML.
 */
package com.norbevia.portal.fragment.routing;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class RoutingTable
{
	private static Pattern URI_PATTERN = Pattern.compile("\\$uri");
	private static Pattern PATH_PATTERN = Pattern.compile("\\$path");
	private static Pattern QUERY_PATTERN = Pattern.compile("\\$query");
	private static Pattern REF_PATTERN = Pattern.compile("\\$ref");
	/**
	 * Captures the decimal index in $segment[n]; index 0 means the matched segment itself.
	 */
	private static Pattern SEG_PATTERN = Pattern.compile("\\$segment\\[(\\d+)\\]");
	private String segment;
	private String resolvedValue;
	protected List routingEntries;
	/**
	 * When true, merging stops at this node, so templates from its ancestors are not prefixed to
	 * the result.
	 */
	private boolean isSetOperation;	
	/**
	 * Set by addRouting; a null parent marks the root.
	 */
	private RoutingTable parent;

	public RoutingTable()
	{
		this("", "");
	}

	public RoutingTable(String segment, String resolvedValue)
	{
		this(segment, resolvedValue, false);
	}
	
	public RoutingTable(String segment, String resolvedValue, boolean isSetOperation)
	{
		this.segment = segment;
		this.resolvedValue = resolvedValue;
		this.isSetOperation = isSetOperation;
	}
	
	public String getSegmentName()
	{
		return segment;
	}
	
    /**
     * Only the path is resolved; the query is split off and appended again at the end. At the root
     * the result is fed back through resolvePrivate until it is empty or unchanged.
     */
    public String resolve(String uri)
    {
		String path = getPath(uri);
		String query = getQuery(uri);		
		
		String resolvedUri = resolvePrivate(path);
		
		if (isRoot())
		{
			boolean canBeResolved = !path.equals(resolvedUri);
			int count = 0;
		
			while (canBeResolved)
			{
				// Passes run while count is 0 through 10, and the twelfth pass throws.
				if (count > 10)
					throw new RuntimeException("programmer's error: nested resolve exceeded limit of 10");
			
				String tmp = resolvePrivate(resolvedUri);
				// An empty result means nothing matched, so the last non-empty value is kept.
				if ((tmp.length() == 0))
				{
					canBeResolved = false;
				}
				else if (resolvedUri.equals(tmp))
				{
					canBeResolved = false;
				}
				else
				{
					resolvedUri = tmp;
				}
			
				count++;
			}
		}
		
		
		if (query.length() > 0)
		{
			//need to reinsert original query back into resolved URI!
			
			StringBuffer tmp = new StringBuffer();
			tmp.append(resolvedUri);

			// For example, a resolved value "/a?x=1" with original query "y=2" becomes
			// "/a?x=1&y=2".
			if (resolvedUri.indexOf('?') == -1)
				tmp.append('?');
			else 
				tmp.append('&');

			tmp.append(query);
			
			return tmp.toString();		
		}
		else
		{
			return resolvedUri;
		}
		
    }

    /**
     * Example: root has child "a" with template "/x$path", and the path is "/a/b". "a" matches and
     * leaves "/b", while "b" finds no child of "a". Merging at "a" with remainder "/b" gives
     * "/x/b", and the climb ends at the root. A root with no match returns an empty string.
     */
    private String resolvePrivate(String path)
	{

		String extraInfo = path;
		RoutingTable current = this;
		String segment;
		
		ArrayList firstSegments = new ArrayList();

		// A non-root table seeds its own segment, so its template is merged even when no child
		// matches.
		if (!isRoot())
		{
			firstSegments.add(this.segment);
		}

		while (extraInfo.length() > 0)
		{
			// The search starts at index 1 so that a leading slash does not end the first segment.
			int index = extraInfo.indexOf('/', 1);
			if (index == -1)
				index = extraInfo.length();
			
			String firstSegment;
			
			if ((extraInfo.length() > 0) && (extraInfo.charAt(0) == '/'))
			{
				firstSegment = extraInfo.substring(1, index);
			}
			else
			{
				firstSegment = extraInfo.substring(0, index);
			}
			
			
			segment = extraInfo.substring(index);

			RoutingTable entry = current.findRoutingEntry(firstSegment, true);

			if (entry != null)
			{
				firstSegments.add(firstSegment);				
				current = entry;
			}
			else
			{
				break;
			}
			extraInfo = segment;
		}
		
		String resolvedValue = "";
		
		while (firstSegments.size() > 0)
		{
			// Each merged value is prefixed to the result so far and then becomes extraInfo for
			// the parent, so the parent's $path and $segment[n] see the child's output.
			resolvedValue = current.merge(path, (String)firstSegments.remove(firstSegments.size()-1), extraInfo) + resolvedValue;
			extraInfo = resolvedValue;
			if (current.isSetOperation)
			{
				break;
			}
			current = current.parent;
		}
		
		return resolvedValue;
	}
	
	/**
	 * Substitutions run in a fixed order: $uri, then $path, $query and $ref from extraInfo, then
	 * $segment[n]. Text inserted by an earlier step is scanned by the later ones. quoteReplacement
	 * makes '$' and '\' in the inserted values literal.
	 */
	private String merge(String fullUri, String firstSegment, String extraInfo)
	{
		String resolvedUri = getResolvedValue();

		Matcher m = URI_PATTERN.matcher(resolvedUri);
		if (m != null && m.find())
		{
			resolvedUri=m.replaceAll(Matcher.quoteReplacement(fullUri));
		}
	
		m = PATH_PATTERN.matcher(resolvedUri);
		if (m != null && m.find())
		{
			resolvedUri=m.replaceAll(Matcher.quoteReplacement(getPath(extraInfo)));
		}
	
		m = QUERY_PATTERN.matcher(resolvedUri);
		if (m != null && m.find())
		{
			resolvedUri=m.replaceAll(Matcher.quoteReplacement(getQuery(extraInfo)));
		}

		m = REF_PATTERN.matcher(resolvedUri);
		if (m != null && m.find())
		{
			resolvedUri=m.replaceAll(Matcher.quoteReplacement(getRef(extraInfo)));
		}

		m = SEG_PATTERN.matcher(resolvedUri);
		if (m != null)
		{
			StringBuffer sb = null;
			while (m.find())
			{
				if (sb == null)
					sb = new StringBuffer();
					
				String value = m.group(1);

				if (value != null)
				{
					// A digit run too large for an int throws NumberFormatException. Indices past
					// the available segments yield an empty string.
					int which = Integer.parseInt(value);
					String selectedSegment = (which == 0)?(firstSegment != null?firstSegment:"" ):getSegment(extraInfo, which);
					
					m.appendReplacement(sb, Matcher.quoteReplacement(selectedSegment));
				}
			}

			if (sb != null)
			{
				m.appendTail(sb);
				
				resolvedUri = sb.toString();
			}
		}
		
		return resolvedUri; 
	}

	/**
	 * An entry with the same name is replaced. Its children are re-added under the new entry,
	 * merging recursively. When the new entry's value is null, it inherits the old value and set
	 * flag. The new entry is always appended at the end of the list.
	 */
	public void addRouting(RoutingTable entry)
	{
		createRoutingEntries();
	
		entry.parent = this;

		RoutingTable rt = findRoutingEntry(entry.segment, false);

		if (rt != null)
		{
			routingEntries.remove(rt);
			if (rt.routingEntries != null)
			{
				Iterator it = rt.routingEntries.iterator();
				while(it.hasNext())
					entry.addRouting((RoutingTable)it.next());
			}
			
			if (entry.resolvedValue == null)
			{
				entry.resolvedValue = rt.resolvedValue;
				entry.isSetOperation = rt.isSetOperation;
			}
		}
		routingEntries.add(entry);
	}



	/**
	 * Dynamic subclasses override this to use a synchronized list.
	 */
	protected void createRoutingEntries()
	{
		if (routingEntries == null)
		{
			routingEntries = new ArrayList();
		}
	}

	/**
	 * Only the first segment is looked up, with no wildcard; for example, "/a/b" returns child
	 * "a". Null or empty input returns null.
	 */
	public RoutingTable getRoutingTable(String path)
	{
		if (path != null && path.length() > 0)
		{
			int index = path.indexOf('/', 1);
			if (index == -1)
				index = path.length();

			String firstSegment;
			
			if (path.charAt(0) == '/')
			{
				firstSegment = path.substring(1, index);
			}
			else
			{
				firstSegment = path.substring(0, index);
			}
			
			return findRoutingEntry(firstSegment, false);
		}
		
		return null;
	}

	private String getSegment()
	{
		return segment;
	}


	private String getRef(String path)
	{
		int index = path.indexOf('#');
		if (index != -1)
		{
			return path.substring(index + 1);
		}
		return "";
	}

	/**
	 * For example, "/p?x=1#f" gives "x=1".
	 */
	private String getQuery(String path)
	{
		int index = path.indexOf('?');
		if (index != -1)
		{
			int end = path.indexOf('#', index);
			if (end == -1)
				end = path.length();
			return path.substring(index + 1, end);
		}
		return "";
	}

	/**
	 * The path is cut at the first '?'. If there is none, it is cut at the first '#'.
	 */
	private String getPath(String path)
	{
		int index = path.indexOf('?');
		if (index == -1)
		{
			index = path.indexOf('#');
			if (index == -1)
			{
				return path;
			}
		}
		
		return path.substring(0, index);				
	}

	/**
	 * The index is 1-based over slash-separated tokens, and empty tokens are skipped. For example,
	 * "/a/b/c" with 2 gives "b", and an index past the end gives "".
	 */
	private String getSegment(String path, int number)
	{
		String calculatedPath = getPath(path);

		if (calculatedPath != null)
		{
			StringTokenizer tokens = new StringTokenizer(calculatedPath, "/");
			if (tokens.countTokens() >= number)
			{
				for (int i = 1; i < number; i++)
				{
					tokens.nextToken();
				}
				
				return tokens.nextToken();
			}
		}
		return "";
	}

	private String getResolvedValue()
	{
		return resolvedValue != null?resolvedValue:"";
	}

	/**
	 * An exact name match returns immediately. With wildcards, a "*" entry is kept as a fallback,
	 * and the last one seen wins. A "+" entry ends the scan at once and returns that node's own
	 * lookup result, even if it is null.
	 */
	protected RoutingTable findRoutingEntry(String segment, boolean useWildCard)
	{
		if (routingEntries != null)
		{
			RoutingTable defaultEntry = null;

			Iterator it = routingEntries.iterator();
			while (it.hasNext())
			{
				RoutingTable entry = (RoutingTable)it.next();
				if (segment.equals(entry.getSegment()))
				{
					return entry;
				}
				else if (useWildCard)
				{
					if ("*".equals(entry.getSegment()))
					{
						//this is potentially a default route we should use if we can't find a specific match
						defaultEntry = entry;
					}
					else if ("+".equals(entry.getSegment()))
					{ 
						//this is a dynamic route try it
						return entry.findRoutingEntry(segment, true);
					}
				}
			}
			
			return defaultEntry;
		}
		
		return null;
	}
	
	/**
	 * Consumes events until the end tag of the element the reader started inside. Each routing or
	 * segment child is parsed and added. Other start tags raise the nesting level so that their
	 * end tags are not mistaken for the enclosing one.
	 */
	public void addRoutingsFromStream(XMLStreamReader xsr) throws XMLStreamException
	{
        int level = 0;
		while (xsr.hasNext())
		{
	        int event = xsr.next();
	        
	        switch (event)
	        {
	        case XMLStreamReader.START_ELEMENT:
	        		String localName = xsr.getLocalName();
	        		if ("routing".equals(localName) || "segment".equals(localName))
	        		{
	        			RoutingTable rt = RoutingTable.parse(xsr);
	        			addRouting(rt);      			
	        		}
	        		else
	        		{
	        			level++;
	        		}
	        		break;
	        case XMLStreamReader.END_ELEMENT:
	        	level--;
	        	if (level < 0)
	        		return;
	        	break;
	        }
		}
	}

    /**
     * The root is written as routingTable and other nodes as segment elements. A set node writes
     * its template as "set", otherwise as "add", and parse reads both back.
     */
    public void writeXML(XMLStreamWriter xsw) throws XMLStreamException
    {
    	if (isRoot())
    	{
    		xsw.writeStartElement("routingTable");
    	}
    	else
    	{
	    	xsw.writeStartElement("segment");    	
			xsw.writeAttribute("name", segment);
			xsw.writeAttribute(isSetOperation?"set":"add", getResolvedValue());
    	}
    	
    	if (routingEntries != null)
    	{
    		Iterator it = routingEntries.iterator();
    		while (it.hasNext())
    		{
    			RoutingTable rt = (RoutingTable)it.next();
    			rt.writeXML(xsw);
    		}
    	}
    	
    	xsw.writeEndElement();
    	xsw.flush();
    }


    /**
     * Parses an element representing a routing.
     * @param xsr reader positioned on the routing element
     * @return the parsed RoutingTable.
     * @throws XMLStreamException
     */
    public static RoutingTable parse(XMLStreamReader xsr) throws XMLStreamException
    {
    	// A missing name becomes the empty segment.
    	String segment = xsr.getAttributeValue("", "name");
    	
    	if (segment == null)
    	{
    		segment = "";
    	}
    	
    	String resolvedValue =  xsr.getAttributeValue("", "add");

    	boolean isSet = false;
    	
    	if (resolvedValue == null)
    	{
    		resolvedValue = xsr.getAttributeValue("", "set");
    		if (resolvedValue != null)
    		{
    			isSet = true;
    		}
    	}
    	
    	// Attribute precedence is add, then set, then value. A value containing "://" is treated
    	// as set. If none of the three is present, the value stays null, and addRouting then
    	// inherits it from the entry being replaced.
    	if (resolvedValue == null)
    	{
    		resolvedValue = xsr.getAttributeValue("", "value");
    		if (resolvedValue != null && resolvedValue.indexOf("://") != -1)
    		{
    			isSet = true;
    		}
    	}
    	
    	RoutingTable routingTable = new RoutingTable(segment, resolvedValue, isSet); 
    			
	    
   		// Reads the children up to and including this element's end tag, leaving the caller's
   		// reader just past it.
   		routingTable.addRoutingsFromStream(xsr);
        	
        return routingTable;
    }
    
    private boolean isRoot()
    {
    	return this.parent == null;
    }

}
