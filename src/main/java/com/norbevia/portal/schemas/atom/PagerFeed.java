/*
 * Builds an Atom feed describing one page of a result: five links for the first, last, next,
 * previous and goto pages, plus a foreign pager element listing column headers. The constructors
 * fill the link hrefs, the row range and the column list. getFeed then sets the feed's title,
 * author, updated time and id, adds the links, and parses the XML from getPagerXML into an
 * AnyElement appended to the feed.
 */
package com.norbevia.portal.schemas.atom;

import com.norbevia.portal.schemas.AnyElement;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.stream.XMLStreamException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class PagerFeed {

	/*
	 * String [5] - first, last, next, previous, goto
	 */
	Link firstPageURL = new Link(), lastPageURL = new Link(), nextPageURL = new Link(), 
		previousPageURL = new Link(), gotoURL = new Link();
	
	Feed feed;
	
	/**
	 * Row range; set only from a two-element array and not read by getPagerXML or getFeed.
	 */
	int from, to;

	ArrayList<String> columns;
	
	public PagerFeed ()
	{
		nextPageURL.setRel("nextPage");			
		firstPageURL.setRel("firstPage");
		lastPageURL.setRel("lastPage");
		previousPageURL.setRel("previousPage");
		gotoURL.setRel("goto");
		
		from = 0;
		to = 0;
		
		columns = new ArrayList<String> ();
	}
	
	public PagerFeed (int [] fromTo, String [] pagerURLS, ArrayList<String> theColumns)
	{
		this ();
		
		// Arrays of any other length leave every href unset; the expected order is first, last,
		// next, previous, goto.
		if (pagerURLS.length == 5)
		{
			firstPageURL.setHref(pagerURLS[0]);			
			lastPageURL.setHref(pagerURLS[1]);
			nextPageURL.setHref(pagerURLS[2]);			
			previousPageURL.setHref(pagerURLS[3]);
			gotoURL.setHref(pagerURLS[4]);		
		}
		
		if (fromTo.length == 2)
		{
			from = fromTo[0];
			to = fromTo[1];
		}
		
		// The caller's list is stored, not copied, so later addColumn calls change that list too.
		columns = theColumns;
	}
	
	public PagerFeed (int [] fromTo, String [] pagerURLS, ArrayList<String> theColumns, Feed aFeed) 
	{
		this (fromTo, pagerURLS, theColumns);
		feed = aFeed;
	}

	public void addColumn (String name) 
	{
		columns.add (name);
	}
	
	protected String getPagerXML ()
	{
		Document doc = DocumentHelper.createDocument ();
		
		Namespace pager_ns = new Namespace ("ps", "http://www.norbevia.com/presentationservices");
		QName pagerXml = new QName ("pager", pager_ns);
		Element pagerNode = doc.addElement (pagerXml);
		
		pagerNode.addAttribute("rowSelect", "single");
		pagerNode.addAttribute("checkbox", "true");
		
		Element pager_headers = pagerNode.addElement ("pagerHeaders");
		

		
		// Each header carries its zero-based position, e.g. columns ["Name", "Size"] give header
		// Name with index 0 and Size with index 1.
		for (int i = 0; i < columns.size (); i++)
		{
			Element header_item = pager_headers.addElement ("header");
			header_item.setText (columns.get (i));
			header_item.addAttribute ("index", Integer.toString(i));
		}
		
		return doc.asXML();
	}
	
	public Feed getFeed ()
	{
		// A feed passed to the constructor is filled in place; otherwise a new one is created
		// here.
		if (feed == null)
			feed = new Feed ();
		
		Text title = new Text ();
		title.setValue ("Pager Feed");
		
		feed.setTitle(title);
		
		Person anAuthor = new Person ();
		anAuthor.setName("NORBEVIA 10");
	
		Date aDate = new Date ();
		aDate.setValue(Calendar.getInstance());
		
		feed.setUpdated(aDate);
		
		feed.addAuthor(anAuthor);
		
		Id anId = new Id ();
		anId.setValue("something");
		feed.setId(anId);
			
		// Links are added in the order next, first, last, previous, goto, which differs from the
		// constructor's array order.
		feed.addLink(nextPageURL);
		feed.addLink(firstPageURL);
		feed.addLink(lastPageURL);
		feed.addLink(previousPageURL);
		feed.addLink(gotoURL);
		
		AnyElement anAny = new AnyElement ();
	
		try {
			// The pager document is parsed back through a stream reader so it can be held as an
			// AnyElement; a parse failure is printed and the AnyElement is still added.
			anAny.read(XMLStreamFactory.createXMLStreamReader(new StringReader(getPagerXML())));
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
		
		feed.addValue14(anAny);
		
		return feed;
	}

}
