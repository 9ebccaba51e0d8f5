/*
 * Holds an ordered list of name/value pairs in which one name can carry several string values, as
 * used for HTML form and query data. Text comes in through parse, which splits on '&' and '=' and
 * URL-decodes each part. It goes out through toString or writeAsFormUrlEncoded, which URL-encode
 * each name and value, while read and write map the same pairs to and from a
 * parameters/param/values/value XML shape. The name-keyed methods find a pair by a linear scan and
 * merge into it, so they keep one pair per name, but the Collection methods and read append pairs
 * without that check. A separate property map rides along but is never serialized.
 */
package com.norbevia.portal.utils;

import com.norbevia.portal.xml.stream.IXMLSerializable;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Parameters implements Collection, IXMLSerializable {

	/**
	 * Insertion order here is the order of both the toString output and the XML output.
	 */
	private List params = new ArrayList();

	public Parameters(XMLStreamReader xsr) throws XMLStreamException {
		read( xsr );
	}

	public Parameters() {
		super();
	}

	/**
	 * As an inner class, a pair is always created with an enclosing Parameters instance; it holds
	 * only its name, its value array and a flag.
	 */
	public class NameValuePair implements IXMLSerializable {

		private String name;
		/**
		 * Stored as a short, so setFlag drops the upper bits: setFlag(65537) makes getFlag return
		 * 1. The XML methods neither write nor read the flag.
		 */
		private short flag;
		/**
		 * Null until a value is set; the single-value constructor and setValue store a one-element
		 * array, which may hold null.
		 */
		private String[] values;

		public NameValuePair(XMLStreamReader xsr) throws XMLStreamException {
			read( xsr );
		}
		public NameValuePair(String name, String value) {
			this.name = name;
			setValue( value );
		}

		public NameValuePair(String name, String[] values) {
			this.name = name;
			setValues( values );
		}

		public String getName() {
			return name;
		}

		/**
		 * Returns the first value only, so the array must have at least one element.
		 */
		public String getValue() {
			if ( values != null ) {
				return values[0];
			}
			return null;
		}

		/**
		 * Hands back a fresh copy, so callers can change the result without touching the pair.
		 */
		public String[] getValues() {
			if ( values != null ) {
				String[] copy = new String[values.length];
				System.arraycopy( values, 0, copy, 0, values.length );
				return copy;
			}
			return null;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setValue(String newvalue) {
			this.values = new String[1];
			this.values[0] = newvalue;
		}

		/**
		 * Copies the caller's array, so later changes to that array do not reach this pair.
		 */
		public void setValues(String[] newvalues) {
			this.values = new String[newvalues.length];
			System.arraycopy( newvalues, 0, this.values, 0, newvalues.length );
		}

		/**
		 * Grows the array by copying it on each call: values {"a"} become {"a","b"} after
		 * addValue("b"). Values must already be set, as the public constructors other than the
		 * reading one do.
		 */
		public void addValue(String newvalue) {
			String[] copy = new String[this.values.length + 1];
			System.arraycopy( this.values, 0, copy, 0, this.values.length );
			copy[this.values.length] = newvalue;
			this.values = copy;
		}

		public void addValues(String[] newvalues) {
			String[] copy = new String[this.values.length + newvalues.length];
			System.arraycopy( this.values, 0, copy, 0, this.values.length );
			System.arraycopy( newvalues, 0, copy, this.values.length, newvalues.length );
			this.values = copy;
		}

		/*
		 * (non-Javadoc)
		 * @see com.norbevia.portal.xml.stream.IXMLSerializable#read(javax.xml.stream.XMLStreamReader)
		 */
		public void read(XMLStreamReader xsr) throws XMLStreamException {
			// Expects the reader on a param START_ELEMENT and takes its name attribute first. It
			// then walks forward, loads any nested values element and stops at the param's
			// END_ELEMENT, leaving values unset when there is none.
			this.setName( xsr.getAttributeValue( "", "name" ) );
			int event = 0;
			String localName = null;
			while ( xsr.hasNext() ) {
				event = xsr.next();
				switch (event) {
					case XMLStreamConstants.START_ELEMENT:
						localName = xsr.getLocalName();
						if ( "values".equals( localName ) ) {
							this.setValues( readValues( xsr ) );
						}
						break;

					case XMLStreamConstants.END_ELEMENT:
						// End tags of other nested elements do not stop the scan.
						if ( "param".equals( xsr.getLocalName() ) ) {
							return;
						}
						// $JL-BREAK$
					default:
						break;

				}
			}
		}

		private String[] readValues(XMLStreamReader xsr) throws XMLStreamException {

			// The array is sized from the size attribute, which must parse as an int; with fewer
			// value elements than that, the trailing slots stay null.
			String[] valueArray = new String[Integer.valueOf( xsr.getAttributeValue( "", "size" ) ).intValue()];
			int i = 0;

			int event = 0;
			String localName = null;
			while ( xsr.hasNext() ) {
				event = xsr.next();
				switch (event) {
					case XMLStreamConstants.START_ELEMENT:
						localName = xsr.getLocalName();
						if ( "value".equals( localName ) ) {
							// getElementText leaves the reader on the value's END_ELEMENT, so the
							// next event is the following sibling or the values end.
							valueArray[i++] = xsr.getElementText();
						}
						break;

					case XMLStreamConstants.END_ELEMENT:
						if ( "values".equals( xsr.getLocalName() ) ) {
							return valueArray;
						}
						// $JL-BREAK$
					default:
						break;

				}
			}

			return null;

		}

		/*
		 * (non-Javadoc)
		 * @see com.norbevia.portal.xml.stream.IXMLSerializable#write(javax.xml.stream.XMLStreamWriter)
		 */
		public void write(XMLStreamWriter xsw) throws XMLStreamException {
			// Writes an attribute, so the caller must have just opened the param element, as
			// Parameters.write does. For values {"a","b"} the content written is <values
			// size="2"><value>a</value><value>b</value></values>.
			xsw.writeAttribute( "name", this.name );
			String[] valueArray = getValues();
			// A pair without values writes no values element, and reading it back leaves values
			// null.
			if ( valueArray != null ) {
				xsw.writeStartElement( "values" );
				xsw.writeAttribute( "size", String.valueOf( valueArray.length ) );

				for ( int i = 0; i < valueArray.length; i++ ) {
					xsw.writeStartElement( "value" );
					xsw.writeCharacters( valueArray[i] );
					xsw.writeEndElement();
				}
				xsw.writeEndElement();
			}
		}

		public void setFlag(int flag) {
			this.flag = (short) flag;
		}

		public int getFlag() {
			return this.flag;
		}
	}

	/**
	 * Appends a new pair for an unknown name and otherwise adds to the existing pair. For example,
	 * add("a","1") then add("a","2") gives one pair {"1","2"}, which toString writes as a=1&a=2.
	 */
	public NameValuePair add(String name, String value) {
		NameValuePair nvp = getNameValuePair( name );
		if ( nvp == null ) {
			nvp = new NameValuePair( name, value );
			this.params.add( nvp );
		}
		else {
			nvp.addValue( value );
		}
		return nvp;
	}

	public NameValuePair add(String name, String[] values) {
		NameValuePair nvp = getNameValuePair( name );
		if ( nvp == null ) {
			nvp = new NameValuePair( name, values );
			this.params.add( nvp );
		}
		else {
			nvp.addValues( values );
		}
		return nvp;
	}

	/**
	 * Removes only the first pair with this name; returns false when none matches.
	 */
	public boolean remove(String name) {
		NameValuePair nvp = getNameValuePair( name );
		if ( nvp != null ) {
			this.params.remove( nvp );
			return true;
		}
		return false;
	}

	public String getValue(String name) {
		NameValuePair nvp = getNameValuePair( name );
		if ( nvp != null ) {
			return nvp.getValue();
		}
		return null;
	}

	public String[] getValues(String name) {
		NameValuePair nvp = getNameValuePair( name );
		if ( nvp != null ) {
			return nvp.getValues();
		}
		return null;
	}

	/**
	 * Replaces all existing values of the name with the single value, or appends a new pair.
	 */
	public void setValue(String name, String value) {
		NameValuePair nvp = getNameValuePair( name );
		if ( nvp != null ) {
			nvp.setValue( value );
		}
		else {
			nvp = new NameValuePair( name, value );
			this.params.add( nvp );
		}
	}

	public void setValues(String name, String[] values) {
		NameValuePair nvp = getNameValuePair( name );
		if ( nvp != null ) {
			nvp.setValues( values );
		}
		else {
			nvp = new NameValuePair( name, values );
			this.params.add( nvp );
		}
	}

	/**
	 * "Parse" a string of parameters into name/value pairs in a Parameters object
	 * 
	 * @param params
	 * @return the parsed parameters
	 */
	public static Parameters parse(String params) {
		Parameters parameters = new Parameters();

		String temp;
		// Each pass cuts off the text before the next '&' and keeps the rest. Tracing
		// "a=1&b&a=2&&c=": the pieces are a=1, b, a=2, an empty piece and c=, which gives a with
		// {1, 2}, b with a null value, and c.
		for ( int i = params.indexOf( '&' ); i >= 0; i = params.indexOf( '&' ) ) {
			temp = params.substring( 0, i );
			parseNameValue( parameters, temp );
			params = params.substring( i + 1 );
		}

		parseNameValue( parameters, params );

		return parameters;
	}

	private static void parseNameValue(Parameters parameters, String namesValues) {
		// Splits on the first '=' only, so "x=y=z" gives name x and value y=z; both parts are
		// URL-decoded as UTF-8.
		int p = namesValues.indexOf( '=' );
		if ( p >= 0 ) {
			parameters.add( EncodingUtils.urldecode( namesValues.substring( 0, p ), "UTF-8" ), EncodingUtils.urldecode( namesValues.substring( p + 1 ), "UTF-8" ) );
		}
		else if ( !"".equals( namesValues ) ) {
			// A piece without '=' becomes a name with a single null value; empty pieces, as from
			// "&&", add nothing.
			parameters.add( EncodingUtils.urldecode( namesValues, "UTF-8" ), (String) null );
		}
	}

	/**
	 * Linear scan returning the first pair whose name equals the given one, or null.
	 */
	private NameValuePair getNameValuePair(String name) {
		Iterator it = this.params.iterator();
		NameValuePair nvp;
		while ( it.hasNext() ) {
			nvp = (NameValuePair) it.next();
			if ( nvp.getName().equals( name ) ) {
				return nvp;
			}
		}
		return null;
	}

	/**
	 * Write the Parameter data to the stream in HTML_FORM format, name/value pairs separated by '&'.
	 * 
	 * @param out
	 */
	public void writeAsFormUrlEncoded(OutputStream out) throws IOException {
		// The text is turned into bytes with the platform default charset.
		out.write( this.toString().getBytes() );
	}

	/**
	 * Convert the parameter data to a string in HTML_FORM format, name/value pairs separated by '&'.
	 */
	public String toString() {
		return toString( null );
	}

	/**
	 * Convert the parameter data to a string in HTML_FORM format, name/value pairs separated by '&'.
	 * 
	 * @param excludeArray names of the parameters to leave out
	 */
	public String toString(String[] excludeArray) {
		StringBuffer sb = new StringBuffer();
		Iterator it = this.params.iterator();
		NameValuePair nvp;
		String name;
		String[] values;
		// Set after the first written entry, so '&' goes only between entries and excluded names
		// leave no stray separator.
		boolean more = false;

		while ( it.hasNext() ) {
			nvp = (NameValuePair) it.next();
			name = nvp.getName();
			if ( containsValue( excludeArray, name ) ) {
				continue;
			}
			values = nvp.getValues();
			// Each value becomes its own name=value entry, so a name with two values appears
			// twice.
			for ( int i = 0; i < values.length; i++ ) {
				if ( more ) {
					sb.append( '&' );
				}
				sb.append( EncodingUtils.urlencode( name, "UTF-8", true ) );
				sb.append( '=' );
				// A null value still writes name=, so parse("b") prints as b=.
				if ( values[i] != null ) {
					sb.append( EncodingUtils.urlencode( values[i], "UTF-8", true ) );
				}
				more = true;
			}
		}

		return sb.toString();
	}

	/**
	 * A null array excludes nothing.
	 */
	private boolean containsValue(String[] array, String value) {
		if ( array != null ) {
			for ( int i = 0; i < array.length; i++ ) {
				if ( value.equals( array[i] ) ) {
					return true;
				}
			}
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Collection#size()
	 */
	public int size() {
		return this.params.size();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Collection#clear()
	 */
	public void clear() {
		this.params.clear();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Collection#isEmpty()
	 */
	public boolean isEmpty() {
		return this.params.isEmpty();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Collection#toArray()
	 */
	public Object[] toArray() {
		return this.params.toArray();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Collection#add(java.lang.Object)
	 */
	public boolean add(Object o) {
		// Appends a NameValuePair as is, even when its name is already present, and appends all
		// pairs of a Parameters argument the same way. Any other object is refused with false.
		if ( o instanceof NameValuePair ) {
			return this.params.add( o );
		}
		else if ( o instanceof Parameters ) {
			return this.params.addAll( (Parameters) o );
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Collection#contains(java.lang.Object)
	 */
	public boolean contains(Object o) {
		if ( o instanceof NameValuePair ) {
			return this.params.contains( o );
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Collection#remove(java.lang.Object)
	 */
	public boolean remove(Object o) {
		if ( o instanceof NameValuePair ) {
			// Removes by name, so the pair taken out is the first with that name, which need not
			// be o itself.
			return remove( ( (NameValuePair) o ).name );
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Collection#addAll(java.util.Collection)
	 */
	public boolean addAll(Collection c) {
		boolean changed = false;
		Iterator it = c.iterator();
		while ( it.hasNext() ) {
			if ( add( it.next() ) ) {
				changed = true;
			}
		}
		return changed;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Collection#containsAll(java.util.Collection)
	 */
	public boolean containsAll(Collection c) {
		return this.params.containsAll( c );
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Collection#removeAll(java.util.Collection)
	 */
	public boolean removeAll(Collection c) {
		return this.params.removeAll( c );
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Collection#retainAll(java.util.Collection)
	 */
	public boolean retainAll(Collection c) {
		return this.params.retainAll( c );
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Collection#iterator()
	 */
	public Iterator iterator() {
		// This is the live list's iterator, so removing through it changes this object.
		return this.params.iterator();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Collection#toArray(java.lang.Object[])
	 */
	public Object[] toArray(Object[] a) {
		return this.params.toArray( a );
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.portal.xml.stream.IXMLSerializable#read(javax.xml.stream.XMLStreamReader)
	 */
	public void read(XMLStreamReader xsr) throws XMLStreamException {
		int event = 0;
		String localName = null;
		// Counts open elements other than param, with a first param also counting as one; the
		// END_ELEMENT that brings it to zero or below ends the read. Started on a parameters start
		// tag, the first param sets level to 1 and the parameters end tag drops it to 0. Started
		// before that tag, the tag itself sets level to 1.
		int level = 0;
		while ( xsr.hasNext() ) {
			event = xsr.next();
			switch (event) {
				case XMLStreamConstants.START_ELEMENT:
					localName = xsr.getLocalName();
					if ( "param".equals( localName ) ) {
						// The pair consumes events through its own param end tag, so that end
						// never reaches this loop; it is added through add(Object), without
						// merging same-named pairs.
						IXMLSerializable object = new NameValuePair( xsr );
						this.add( object );
						if ( level == 0 ) {
							level = 1;
						}
					} else {
						level++;
					}
					break;

				case XMLStreamConstants.END_ELEMENT:
					level--;
					if ( level <= 0 ) {
						return;
					}
					localName = xsr.getLocalName();
				
					// $JL-BREAK$
				default:
					break;

			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.portal.xml.stream.IXMLSerializable#write(javax.xml.stream.XMLStreamWriter)
	 */
	public void write(XMLStreamWriter xsw) throws XMLStreamException {
		// Writes one param element per pair in list order and flushes the writer; the property map
		// is not written.
		xsw.writeStartElement( "parameters" );
		Iterator it = this.iterator();
		while ( it.hasNext() ) {
			xsw.writeStartElement( "param" );
			( (NameValuePair) it.next() ).write( xsw );
			xsw.writeEndElement();
		}
		xsw.writeEndElement();
		xsw.flush();
	}

	/**
	 * Created on the first setProperty. It has no part in toString, the XML or the Collection
	 * methods, and getProperty returns null until then.
	 */
	private Map properties;
	public void setProperty( String property, Object value) {
		if( this.properties==null) {
			this.properties = new HashMap();
		}
		this.properties.put( property, value );
	}
	public Object getProperty( String property ) {
		if( this.properties!=null ) {
			return this.properties.get( property );
		}
		return null;
	}
}
