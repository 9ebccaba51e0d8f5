package com.norbevia.portal.xml.stream;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;

/*
 * -insertXMLAfter: Insert new xml after the end tag.
 * -insertXMLUnder: Inserts xml as the first child node after the start tag.
 * -insertXMLBefore: Inserts xml before the supplied Start element tag.
 * -insertXMLAfterIfNotExists / insertXMLUnderIfNotExists: Insert xml only if the start tag in the inserted xml doesn't match the next start tag in the xml being read
 * -replaceXML: Replaces the element with the supplied tag. Only works with start tags
 */
public class XMLInsert extends StreamReaderDelegate {

	/**
	 * One reader and the tag and event type it is anchored to. isInserted makes each fragment be
	 * used at most once.
	 */
	class XMLFragment{
		XMLStreamReader xsr;
		boolean isPeek;
		String insertTag;
		boolean insertIfNotExists;
		boolean isInserted;
		boolean isReplace;
		int event;
		
		XMLFragment(XMLStreamReader xsr, String insertTag, boolean insertIfNotExist, boolean isReplace, int event){
			this.xsr = xsr;
			this.insertTag = insertTag;
			this.insertIfNotExists = insertIfNotExist;
			this.isReplace = isReplace;
			this.event = event;
		}
		/**
		 * Advances this reader past whitespace and returns the local name of the next event if it
		 * is a start tag, or "" otherwise. isPeek makes getNextEvent hand back the held event
		 * instead of advancing, and a repeat call returns the same name without moving.
		 */
		String peek() throws XMLStreamException{
			if (xsr.isStartElement() && isPeek)
				return xsr.getLocalName();
			if (xsr.hasNext()){
				isPeek = true;
				while(true){
					xsr.next();
					if (!(xsr.isWhiteSpace() && xsr.hasNext()))
						break;
				}
				if (xsr.isStartElement())
					return xsr.getLocalName();
			}
			return "";
		}
	}
	
	private List xmlFragmentsInsertBefore;
	private List xmlFragmentsInsertAfter;
	private Stack readersStack = new Stack();
	private XMLFragment activeXMLFragment;

	public XMLInsert(XMLStreamReader xsr){
		super(xsr);
		// The source reader is wrapped as a fragment so that it can be pushed and popped like an
		// inserted one.
		this.activeXMLFragment = new XMLFragment(xsr, "", false, false, 0);
		this.readersStack = new Stack();
		this.xmlFragmentsInsertBefore = new ArrayList();
		this.xmlFragmentsInsertAfter = new ArrayList();
	}

	public void insertXMLAfter(String name, XMLStreamReader xsr){
		// 2 is XMLStreamConstants.END_ELEMENT and 1 is START_ELEMENT, so the fragment is anchored
		// to the named element's end tag.
		insert(name, false, false, 2, xmlFragmentsInsertAfter, xsr);
	}

	public void insertXMLUnder(String name, XMLStreamReader xsr){
		insert(name, false, false, XMLStreamConstants.START_ELEMENT, xmlFragmentsInsertAfter, xsr);
	}

	public void insertXMLBefore(String name, XMLStreamReader xsr){
		insert(name, false, false, XMLStreamConstants.START_ELEMENT, xmlFragmentsInsertBefore, xsr);
	}

	/**
	 * The fragment is skipped when its first start tag has the same name as the next start tag in
	 * the main stream.
	 */
	public void insertXMLAfterIfNotExists(String name, XMLStreamReader xsr){
		insert(name, true, false, 2, xmlFragmentsInsertAfter, xsr);
	}

	public void insertXMLUnderIfNotExists(String name, XMLStreamReader xsr){
		insert(name, true, false, 1, xmlFragmentsInsertAfter, xsr);
	}

	/**
	 * The whole named element is skipped, and the fragment takes its place.
	 */
	public void replaceXML(String name, XMLStreamReader xsr){
		insert(name, false, true, 1, xmlFragmentsInsertBefore, xsr);
	}

	private void insert(String name, boolean insertIfNotExist, boolean isReplace, int event, List list, XMLStreamReader xsr){
		list.add(new XMLFragment(xsr, name, insertIfNotExist, isReplace, event));
	}

	private XMLFragment getXMLFragmentToInsertBeforeEvent(String name, int event){
		return getXMLFragmentToInsert(name, event, xmlFragmentsInsertBefore);
	}

	private XMLFragment getXMLFragmentToInsertAfterEvent(String name, int event){
		return getXMLFragmentToInsert(name, event, xmlFragmentsInsertAfter);
	}

	/**
	 * Returns the first matching fragment not yet used, in the order registered. Two fragments for
	 * the same tag and event go to successive occurrences. A fragment is marked used even when the
	 * IfNotExists check then suppresses it, so it is not retried.
	 */
	private XMLFragment getXMLFragmentToInsert(String name, int event, List list){
		for(int i=0; i < list.size(); i++){
			XMLFragment insert = (XMLFragment)list.get(i);
			if (name.equals(insert.insertTag) && event == insert.event){
				if (!insert.isInserted){
					insert.isInserted = true;
					return insert;
				}
			}
		}
		return null;
	}

	/**
	 * The order matters: an insertion after the event the caller just saw comes first, then the
	 * next event is read, then an insertion before that event is checked.
	 */
	@Override
	public int next() throws XMLStreamException{
		insertXMLAfterCurrentEvent();
		int nextEvent = getNextEvent();
		return insertXMLBeforeNextEvent(nextEvent);
	}

	/**
	 * An exhausted fragment is popped, and the question is asked again of the outer reader, so a
	 * fragment's end does not look like the end of the whole stream.
	 */
	@Override
	public boolean hasNext() throws XMLStreamException{
		boolean next = super.hasNext();
		if (!next && this.readersStack.size() > 0){
			restorePreviousReader();
			return hasNext();
		}
		return next;
	}

	private int getNextEvent() throws XMLStreamException{
		if (activeXMLFragment.isPeek){
			activeXMLFragment.isPeek = false;
			return getEventType();
		}

		int next = (getEventType() == XMLStreamConstants.START_DOCUMENT && this.readersStack.size() > 0)
				? XMLStreamConstants.START_DOCUMENT : super.next();
		switch(next){
		case XMLStreamConstants.START_DOCUMENT:
			// Inside a fragment, its document start and any whitespace before its first tag are
			// not passed on.
			if (this.readersStack.size() > 0){
				return nextTag();
			}
			break;
		case XMLStreamConstants.END_DOCUMENT:
			// A fragment's END_DOCUMENT is swallowed, and reading resumes in the outer reader.
			if (this.readersStack.size() > 0){
				restorePreviousReader();
				return getNextEvent();
			}
		}
		return next;
	}

	private void insertXMLAfterCurrentEvent() throws XMLStreamException{
		if (this.isStartElement() || this.isEndElement() ){
			String localName = this.getLocalName();
			XMLFragment xmlInsert = getXMLFragmentToInsertAfterEvent(localName, this.getEventType());

			if (xmlInsert != null && 
					(!xmlInsert.insertIfNotExists || !xmlInsert.peek().equals(activeXMLFragment.peek()))){

				//If we get here an XML fragment needs to be inserted.
				//Save the current reader and switch to the fragment. 
				readersStack.push(activeXMLFragment);
				activeXMLFragment = xmlInsert;
				setParent(activeXMLFragment.xsr);
			}
		}
	}

	private int insertXMLBeforeNextEvent(int event) throws XMLStreamException{
		switch(event){
		case XMLStreamConstants.START_ELEMENT:
		case XMLStreamConstants.END_ELEMENT:
			String localName = getLocalName();
			XMLFragment xmlInsert = getXMLFragmentToInsertBeforeEvent(localName, event);
			
			if (xmlInsert != null){
				//If we get here an XML fragment needs to be inserted.
				//Save the current reader and switch to the fragment. 
				if (xmlInsert.isReplace){
					// The main reader moves to the replaced element's end tag. The next read from
					// it after the fragment ends comes after that tag.
					StaxUtils.moveToNextSibling(activeXMLFragment.xsr);
				}else{
					//Set current event to be returned when read again
					activeXMLFragment.isPeek = true;
				}
				readersStack.push(activeXMLFragment);
				activeXMLFragment = xmlInsert;
				setParent(activeXMLFragment.xsr);
				// Returns the fragment's first event in place of the one held back.
				return next();
			}			
		}
		return event;
	}

	private void restorePreviousReader(){
		activeXMLFragment = (XMLFragment)readersStack.pop();
		setParent(activeXMLFragment.xsr);
	}
}
