/*
 * Reads a sample Atom feed through Feed's StAX reader and checks every parsed value. It then
 * writes the feed out and reparses the text with dom4j to check namespaces, element order and
 * preserved markup, and finally reads and writes again expecting identical text. Small helpers
 * wrap the reader and writer around strings, and assertExampleFeed holds the one set of
 * expectations that both the first and the re-read feed must meet. Further tests cover comments
 * and foreign elements inside Atom elements, and the links, author and header extension that
 * PagerFeed writes.
 */
package com.norbevia.portal.schemas.atom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.StringReader;
import java.io.StringWriter;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class AtomFeedTest
{
    /**
     * Namespace that every written element must carry, checked both by assertAtomElements and by
     * the pager test.
     */
    private static final String ATOM = "http://www.w3.org/2005/Atom";

    /**
     * The sample has feed-level metadata, an entry with html content and full link attributes, and
     * a second entry with xml:lang, an xhtml title, src content and a source block, so each of
     * these branches is read and written.
     */
    private static final String FEED =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
        + "<feed xmlns=\"http://www.w3.org/2005/Atom\" xml:lang=\"en\">\n"
        + "  <title type=\"text\">Example Feed</title>\n"
        + "  <subtitle>All about robots</subtitle>\n"
        + "  <link rel=\"self\" href=\"http://example.org/feed.atom\"/>\n"
        + "  <link href=\"http://example.org/\"/>\n"
        + "  <id>urn:uuid:60a76c80-d399-11d9-b91C-0003939e0af6</id>\n"
        + "  <updated>2003-12-13T18:30:02Z</updated>\n"
        + "  <author>\n"
        + "    <name>John Doe</name>\n"
        + "    <email>john@example.org</email>\n"
        + "    <uri>http://example.org/john</uri>\n"
        + "  </author>\n"
        + "  <category term=\"news\" scheme=\"http://example.org/cats\" label=\"News\"/>\n"
        + "  <generator uri=\"http://example.org/gen\" version=\"1.0\">Example Generator</generator>\n"
        + "  <entry>\n"
        + "    <title>Atom-Powered Robots Run Amok</title>\n"
        + "    <link rel=\"alternate\" type=\"text/html\" hreflang=\"en\" title=\"Robots\" length=\"1234\"\n"
        + "          href=\"http://example.org/2003/12/13/atom03\"/>\n"
        + "    <id>urn:uuid:1225c695-cfb8-4ebb-aaaa-80da344efa6a</id>\n"
        + "    <updated>2003-12-13T18:30:02Z</updated>\n"
        + "    <published>2003-12-13T08:29:29-04:00</published>\n"
        + "    <author><name>Jane</name></author>\n"
        + "    <author><name>Joe</name><email>joe@example.org</email></author>\n"
        + "    <category term=\"robots\"/>\n"
        + "    <category term=\"ai\" label=\"AI\"/>\n"
        + "    <summary>Some text.</summary>\n"
        + "    <content type=\"html\">&lt;p&gt;Hello &amp; bye&lt;/p&gt;</content>\n"
        + "  </entry>\n"
        + "  <entry xml:lang=\"de\">\n"
        + "    <title type=\"xhtml\"><div xmlns=\"http://www.w3.org/1999/xhtml\">Second <b>entry</b></div></title>\n"
        + "    <id>urn:example:2</id>\n"
        + "    <updated>2003-12-14T10:00:00.5+01:00</updated>\n"
        + "    <author><name>Jane</name></author>\n"
        + "    <link rel=\"enclosure\" type=\"audio/mpeg\" length=\"1337\" href=\"http://example.org/a.mp3\"/>\n"
        + "    <content type=\"application/pdf\" src=\"http://example.org/doc.pdf\"/>\n"
        + "    <source>\n"
        + "      <id>urn:example:source</id>\n"
        + "      <title>Source Feed</title>\n"
        + "      <updated>2003-12-01T00:00:00Z</updated>\n"
        + "      <author><name>Origin</name></author>\n"
        + "      <link rel=\"self\" href=\"http://example.org/source.atom\"/>\n"
        + "      <rights>(c) 2003 Origin</rights>\n"
        + "    </source>\n"
        + "  </entry>\n"
        + "</feed>\n";

    private static Feed read(String xml) throws Exception
    {
        XMLStreamReader xsr = XMLStreamFactory.createXMLStreamReader(new StringReader(xml));
        // nextTag skips the XML declaration and the whitespace before the root, leaving the reader
        // on the feed start tag when Feed.read takes over; the same helper reads both the literal
        // sample and written output.
        xsr.nextTag();
        Feed feed = new Feed();
        feed.read(xsr);
        return feed;
    }

    private static String write(Feed feed) throws Exception
    {
        StringWriter out = new StringWriter();
        XMLStreamWriter xsw = XMLStreamFactory.createXMLStreamWriter(out);
        feed.write(xsw);
        // Flushing pushes any buffered output into the StringWriter before its text is taken.
        xsw.flush();
        return out.toString();
    }

    /**
     * Turns an RFC 3339 timestamp into epoch milliseconds so expected instants compare regardless
     * of offset; for example 08:29:29-04:00 and 12:29:29Z on the same day give the same value.
     */
    private static long millis(String rfc3339)
    {
        return OffsetDateTime.parse(rfc3339).toInstant().toEpochMilli();
    }

    /**
     * Called on the feed read from the sample and again on the feed read from written output, so
     * every value checked here must survive a write and a read.
     */
    private static void assertExampleFeed(Feed f)
    {
        assertEquals("en", f.getLang());
        assertEquals("text", f.getTitle().getType());
        assertEquals("Example Feed", f.getTitle().getValue());
        assertEquals("All about robots", f.getSubtitle().getValue());
        assertEquals(2, f.getLinkCount());
        assertEquals("self", f.getLink(0).getRel());
        assertEquals("http://example.org/feed.atom", f.getLink(0).getHref());
        // A link without rel reads as null; no default relation is filled in.
        assertNull(f.getLink(1).getRel());
        assertEquals("http://example.org/", f.getLink(1).getHref());
        assertEquals("urn:uuid:60a76c80-d399-11d9-b91C-0003939e0af6", f.getId().getValue());
        assertEquals(millis("2003-12-13T18:30:02Z"), f.getUpdated().getValue().getTimeInMillis());
        assertEquals(1, f.getAuthorCount());
        assertEquals("John Doe", f.getAuthor(0).getName());
        assertEquals("john@example.org", f.getAuthor(0).getEmail());
        assertEquals("http://example.org/john", f.getAuthor(0).getUri());
        assertEquals(1, f.getCategoryCount());
        assertEquals("news", f.getCategory(0).getTerm());
        assertEquals("http://example.org/cats", f.getCategory(0).getScheme());
        assertEquals("News", f.getCategory(0).getLabel());
        assertEquals("Example Generator", f.getGenerator().getValue());
        assertEquals("http://example.org/gen", f.getGenerator().getUri());
        assertEquals("1.0", f.getGenerator().getVersion());
        assertEquals(2, f.getEntryCount());

        Entry e = f.getEntry(0);
        assertEquals("Atom-Powered Robots Run Amok", e.getTitle().getValue());
        assertEquals(1, e.getLinkCount());
        Link l = e.getLink(0);
        // Comparing two lists reports all six link attributes in one failure message; length is
        // read as a Long, so 1234 must be boxed to match.
        assertEquals(Arrays.asList("alternate", "text/html", "en", "Robots", Long.valueOf(1234), "http://example.org/2003/12/13/atom03"),
                     Arrays.asList(l.getRel(), l.getType(), l.getHreflang(), l.getTitle(), l.getLength(), l.getHref()));
        assertEquals("urn:uuid:1225c695-cfb8-4ebb-aaaa-80da344efa6a", e.getId().getValue());
        assertEquals(millis("2003-12-13T18:30:02Z"), e.getUpdated().getValue().getTimeInMillis());
        assertEquals(millis("2003-12-13T12:29:29Z"), e.getPublished().getValue().getTimeInMillis());
        // Besides the instant, the calendar keeps the source offset: -4 hours is -4 * 3600000 =
        // -14400000 ms.
        assertEquals(-4 * 3600000, e.getPublished().getValue().getTimeZone().getOffset(e.getPublished().getValue().getTimeInMillis()));
        assertEquals(2, e.getAuthorCount());
        assertEquals("Jane", e.getAuthor(0).getName());
        assertEquals("Joe", e.getAuthor(1).getName());
        assertEquals("joe@example.org", e.getAuthor(1).getEmail());
        assertEquals(2, e.getCategoryCount());
        assertEquals("robots", e.getCategory(0).getTerm());
        assertEquals("ai", e.getCategory(1).getTerm());
        assertEquals("AI", e.getCategory(1).getLabel());
        assertEquals("Some text.", e.getSummary().getValue());
        assertEquals("html", e.getContent().getType());
        // The escaped html text comes back unescaped, with &lt; and &amp; turned into < and &.
        assertEquals("<p>Hello & bye</p>", e.getContent().getValue());
        assertNull(e.getSource());

        e = f.getEntry(1);
        assertEquals("de", e.getLang());
        assertEquals("xhtml", e.getTitle().getType());
        // An xhtml title has no text value; its div markup is checked after writing in the
        // round-trip test.
        assertNull(e.getTitle().getValue());
        assertEquals("urn:example:2", e.getId().getValue());
        // Both the fraction and the offset count: 10:00:00.5+01:00 is 09:00:00.5Z, so the 500 ms
        // must be kept.
        assertEquals(millis("2003-12-14T09:00:00.5Z"), e.getUpdated().getValue().getTimeInMillis());
        assertEquals(1, e.getAuthorCount());
        assertEquals("enclosure", e.getLink(0).getRel());
        assertEquals(Long.valueOf(1337), e.getLink(0).getLength());
        assertEquals("http://example.org/a.mp3", e.getLink(0).getHref());
        assertEquals("application/pdf", e.getContent().getType());
        assertEquals("http://example.org/doc.pdf", e.getContent().getSrc());
        Source s = e.getSource();
        assertEquals("urn:example:source", s.getId().getValue());
        assertEquals("Source Feed", s.getTitle().getValue());
        assertEquals(millis("2003-12-01T00:00:00Z"), s.getUpdated().getValue().getTimeInMillis());
        assertEquals("Origin", s.getAuthor(0).getName());
        assertEquals("http://example.org/source.atom", s.getLink(0).getHref());
        assertEquals("(c) 2003 Origin", s.getRights().getValue());
    }

    /** Every element of the document is in the Atom namespace, except those inside an xhtml div. */
    private static void assertAtomElements(Element e, List<String> names)
    {
        // An xhtml div ends the walk for its subtree, so its inner elements, such as b, are
        // neither namespace-checked nor added to names.
        if ("div".equals(e.getName()) && "http://www.w3.org/1999/xhtml".equals(e.getNamespaceURI()))
            return;
        // The qualified name is the failure message, naming the element that left the Atom
        // namespace.
        assertEquals(e.getQualifiedName(), ATOM, e.getNamespaceURI());
        // Each name is added before its children, giving document order for the element list
        // compared in the round-trip test.
        names.add(e.getName());
        for (Iterator it = e.elementIterator(); it.hasNext();)
            assertAtomElements((Element) it.next(), names);
    }

    @Test
    public void feedRoundTripsThroughWriteAndRead() throws Exception
    {
        Feed first = read(FEED);
        assertExampleFeed(first);

        // The dom4j checks below inspect the written text, not the Feed object.
        String written = write(first);
        Document doc = DocumentHelper.parseText(written);
        Element root = doc.getRootElement();
        assertEquals("feed", root.getName());
        // xml:lang must be written on the root in the XML namespace, not as a plain attribute.
        assertEquals("en", root.attributeValue(org.dom4j.QName.get("lang", "xml", "http://www.w3.org/XML/1998/namespace")));
        List<String> names = new ArrayList<String>();
        assertAtomElements(root, names);
        // The expected order is the writer's own, not the sample's: id comes before title, an
        // entry's summary before updated, links after authors, and published and content last. A
        // change in write order shows up here.
        assertEquals(Arrays.asList("feed", "id", "title", "subtitle", "updated", "author", "name", "email", "uri",
                                   "link", "link", "category", "generator",
                                   "entry", "id", "title", "summary", "updated", "author", "name", "author", "name", "email",
                                   "link", "category", "category", "published", "content",
                                   "entry", "id", "title", "updated", "author", "name", "link", "content",
                                   "source", "id", "title", "updated", "author", "name", "link", "rights"), names);
        // The second entry's xhtml title is written with its div, and the div keeps its text
        // together with its inline b child.
        Element div = ((Element) root.elements("entry").get(1)).element("title").element("div");
        assertEquals("Second entry", div.getStringValue());
        assertEquals("entry", div.element("b").getText());
        // Published is written with its original -04:00 offset rather than converted to UTC.
        assertTrue(written, written.contains("2003-12-13T08:29:29-04:00"));

        // Reading the written text must give the same values, and writing that feed again must
        // give identical text, so a second round trip changes nothing.
        Feed second = read(written);
        assertExampleFeed(second);
        assertEquals(written, write(second));
    }

    @Test
    public void commentsAndForeignChildrenLeaveTheAtomValues() throws Exception
    {
        // The comment inside the title splits its text in two, and a title from another namespace
        // sits beside the entry's Atom title.
        Feed f = read("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Example <!-- draft -->Feed</title><id>f1</id>"
                + "<entry><title>Robots</title><dc:title xmlns:dc=\"http://purl.org/dc/elements/1.1/\">Other</dc:title><id>e1</id></entry></feed>");
        // The text on both sides of the comment is joined, with none of the comment's content.
        assertEquals("Example Feed", f.getTitle().getValue());
        assertEquals("f1", f.getId().getValue());
        // The foreign title does not replace the Atom title, and the id after it is still read.
        assertEquals("Robots", f.getEntry(0).getTitle().getValue());
        assertEquals("e1", f.getEntry(0).getId().getValue());
    }

    @Test
    public void pagerFeedHasPagingLinksAndPagerHeaders() throws Exception
    {
        // The column list starts with one name, and addColumn appends a second, giving header
        // indexes 0 and 1 below.
        ArrayList<String> columns = new ArrayList<String>(Arrays.asList("Name"));
        // The five URLs are passed in first, last, next, previous, goto order; the second int, 10,
        // matches the number in the written author name checked below.
        PagerFeed pager = new PagerFeed(new int[] {1, 10},
            new String[] {"http://x/first", "http://x/last", "http://x/next", "http://x/prev", "http://x/goto"}, columns);
        pager.addColumn("Modified");

        String written = write(pager.getFeed());
        Element root = DocumentHelper.parseText(written).getRootElement();
        assertEquals(ATOM, root.getNamespaceURI());
        assertEquals("Pager Feed", root.elementText("title"));
        assertEquals("NORBEVIA 10", root.element("author").elementText("name"));
        List<String> links = new ArrayList<String>();
        for (Object o : root.elements("link"))
            links.add(((Element) o).attributeValue("rel") + "=" + ((Element) o).attributeValue("href"));
        // The written link order differs from the argument order: next comes first, then first,
        // last, previous and goto, each under its own rel.
        assertEquals(Arrays.asList("nextPage=http://x/next", "firstPage=http://x/first", "lastPage=http://x/last",
                                   "previousPage=http://x/prev", "goto=http://x/goto"), links);
        // The pager element lives in a namespace of its own, and its headers are the children of
        // its first child element.
        Element pagerEl = root.element(org.dom4j.QName.get("pager", "ps", "http://www.norbevia.com/presentationservices"));
        assertEquals("single", pagerEl.attributeValue("rowSelect"));
        assertEquals("true", pagerEl.attributeValue("checkbox"));
        List headers = ((Element) pagerEl.elements().get(0)).elements();
        assertEquals(2, headers.size());
        assertEquals("0", ((Element) headers.get(0)).attributeValue("index"));
        assertEquals("Name", ((Element) headers.get(0)).getText());
        assertEquals("1", ((Element) headers.get(1)).attributeValue("index"));
        assertEquals("Modified", ((Element) headers.get(1)).getText());

        // Reading the pager output back keeps all five links, with goto still at index 4.
        Feed back = read(written);
        assertEquals(5, back.getLinkCount());
        assertEquals("goto", back.getLink(4).getRel());
        assertEquals(1, back.getValue14Count());
        // Updated is stamped when the feed is built rather than taken from the arguments, so the
        // check allows one minute either side of now.
        assertTrue(Math.abs(System.currentTimeMillis() - back.getUpdated().getValue().getTimeInMillis()) < 60000);
    }
}
