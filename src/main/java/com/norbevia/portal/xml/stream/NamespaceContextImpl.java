package com.norbevia.portal.xml.stream;

import com.norbevia.portal.eventstore.BasicNamespace;
import com.norbevia.portal.eventstore.NameImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * The Namespace context shared between all {@link XMLEvent}s valid for a level between {@link StartElement} and {@link EndElement}.
 * 
 * The context will only expose the xml namespaces between the start and end element it internally has the definition
 * for all parent lineage of elements.
 * 
 * Namespaces added to a context are visible to it and to the child contexts created afterwards.
 * 
 * For obtaining a readonly context use the method {@link NamespaceContextImpl#getReadOnlyContext()}
 */
class NamespaceContextImpl implements NamespaceContext {

    /**
     * Contexts in one chain share nsList. A context sees entries [0, endScope) and owns
     * [startScope, endScope).
     */
    private boolean readOnly;
    private int startScope;
    private int endScope;
    private List nsList;
    
    private NamespaceContextImpl parent;
    private NameImpl elementName;
    
    public NamespaceContextImpl() {
        nsList = new ArrayList();
        // The root binds the default prefix to no namespace, so an unprefixed lookup yields an
        // empty URI rather than null. Both scopes then start at 1.
        nsList.add(new BasicNamespace(XMLConstants.DEFAULT_NS_PREFIX, XMLConstants.NULL_NS_URI));
        this.startScope = this.endScope = nsList.size();
        this.parent = null;     // the root xml context
    }

    /**
     * Instantiates a new child {@link NamespaceContextImpl}. 
     */
    public NamespaceContextImpl(NamespaceContextImpl parent) {
        // The child shares the parent's list. Its own entries are appended after the parent's end.
        this.nsList = parent.nsList; // reuse the same list
        this.startScope = this.endScope = nsList.size();
        this.parent = parent; // keep a reference to parent itself.
    }

    /**
     * This element name needs to be set so that the parse engines can do end element matching for switch statement.
     * @param elementName
     */
    public void setElementName(NameImpl elementName) {
        this.elementName = elementName;
    }

    public NameImpl getElementName(){
        return elementName;
    }

    /**
     * Creates a child context and makes this one read only.
     * @return
     *      the new child context
     */
    public NamespaceContextImpl createChildContext() {
        // Drops namespaces left in the shared list by closed children beyond this context's range.
        // Namespaces added later belong to the child and are not seen here.
        nsList.subList(endScope, nsList.size()).clear();
        readOnly = true;// read only after this point.
        return new NamespaceContextImpl(this);// return a new context whose root of the endscope is this position of the size.
    }

    /**
     * Determines whether the instance is in write mode or in non-write mode
     */
    public boolean canWrite(){
        return !readOnly;
    }
    
    /**
     * Add a namespace that will only be visible to this instance and subsequently created
     * child instances.
     */
    public void addNamespace(BasicNamespace ns) {
        // Adding to a read-only context is ignored without error.
        if(canWrite()){
            for(int i = startScope;i < nsList.size(); i++){
                BasicNamespace n = (BasicNamespace) nsList.get(i);
                // A prefix already declared in this context is replaced. The old entry is removed
                // and the new one appended, so the count is unchanged.
                if (n.getPrefix().equals(ns.getPrefix())) {
                    nsList.remove(i);// Don't allow duplicates.
                    nsList.add(ns);
                    return;
                }
            }
            nsList.add(ns);
            endScope++;
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.namespace.NamespaceContext#getNamespaceURI(java.lang.String)
     */
    @Override
    public String getNamespaceURI(String prefix) {
        
        // The xml and xmlns prefixes are fixed by the XML namespace rules and are never stored in
        // the list. A null argument throws NullPointerException here.
        if (prefix.equals(XMLConstants.XML_NS_PREFIX)) { 
            return XMLConstants.XML_NS_URI; 
        } else if (prefix.equals(XMLConstants.XMLNS_ATTRIBUTE)) { 
            return XMLConstants.XMLNS_ATTRIBUTE_NS_URI; 
        }
        
        // Searches newest first, so an inner declaration shadows an outer one with the same
        // prefix.
        for(int i = endScope - 1;i >=  0; i--){
            BasicNamespace n = (BasicNamespace) nsList.get(i);
            
            if (n.getPrefix().equals(prefix)) {
                return n.getUri();
            }
        }
        return null;
    }

    /* (non-Javadoc)
     * @see javax.xml.namespace.NamespaceContext#getPrefix(java.lang.String)
     */
    @Override
    public String getPrefix(String namespaceURI) {
        if (namespaceURI.equals(XMLConstants.XML_NS_URI)) { 
            return XMLConstants.XML_NS_PREFIX; 
        } else if (namespaceURI.equals(XMLConstants.XMLNS_ATTRIBUTE_NS_URI)) { 
            return XMLConstants.XMLNS_ATTRIBUTE; 
        }
        // Returns the most recently declared prefix for the URI, searching within the visible
        // range only.
        for(int i = endScope - 1;i >=  0; i--){
            BasicNamespace n = (BasicNamespace) nsList.get(i);
            if (n.getUri().equals(namespaceURI) && namespaceURI.equals(getNamespaceURI(n.getPrefix()))) {
                return n.getPrefix();
            }
        }
        return null;
    }

    public BasicNamespace getBasicNamespace(String prefix, String namespaceURI) {
        for(int i = endScope - 1;i >=  0; i--){
            BasicNamespace n = (BasicNamespace) nsList.get(i);
            if(n.getUri().equals(namespaceURI) && n.getPrefix().equals(prefix)) {
                return n;
            }
        }
        return null;
    }

    /* (non-Javadoc)
     * @see javax.xml.namespace.NamespaceContext#getPrefixes(java.lang.String)
     */
    @Override
    public Iterator getPrefixes(String namespaceURI) {
        List list = new ArrayList();
        if (namespaceURI.equals(XMLConstants.XML_NS_URI)) { 
            list.add(XMLConstants.XML_NS_PREFIX); 
        } else if (namespaceURI.equals(XMLConstants.XMLNS_ATTRIBUTE_NS_URI)) { 
            list.add( XMLConstants.XMLNS_ATTRIBUTE);
        } else {
            // Newest first. A prefix bound to this URI at several levels appears once per level.
            for(int i = endScope - 1;i >=  0; i--){
                BasicNamespace n = (BasicNamespace) nsList.get(i);
                if (n.getUri().equals(namespaceURI)) {
                    list.add(n.getPrefix());
                }
            }
        }
        return list.iterator();
    }

    public BasicNamespace getLocalNamespace(int i) {
        // The index is relative to this context. For example, startScope 3 and i 1 read list entry
        // 4.
        i = startScope+i;
        if(nsList.size() > i){
            return (BasicNamespace) nsList.get(i);
        }
        return null;
    }

    /**
     * @return
     *      returns the parent context of the current one.
     */
    public NamespaceContextImpl getParentContext() {
        return parent;
    }
    
    /**
     * @return
     *      the count of namepsaces added to this instance, but not to the parent.
     */
    public int getLocalNamespaceCount() {
        // For example, a context whose scopes run from 3 to 5 owns 2 namespaces.
        return (endScope - startScope);
    }

    /**
     * @return The readonly NamespaceContext instance.
     */
    public NamespaceContext getReadOnlyContext() {
        // This view offers lookups only, so its holders cannot add namespaces.
        return new NamespaceContext(){

            @Override
            public String getNamespaceURI(String prefix) {
                return NamespaceContextImpl.this.getNamespaceURI(prefix);
            }

            @Override
            public String getPrefix(String namespaceURI) {
                return NamespaceContextImpl.this.getPrefix(namespaceURI);
            }

            @Override
            public Iterator getPrefixes(String namespaceURI) {
                return NamespaceContextImpl.this.getPrefixes(namespaceURI);
            }
        };
    }
    
    public BasicNamespace createBasicNamespace(String prefix, String namespaceURI) {
        // Searches the whole shared list, beyond this context's range, to reuse an existing
        // instance. Otherwise it creates one without adding it to the list.
        for(int i = nsList.size() - 1;i >=  0; i--){
            BasicNamespace n = (BasicNamespace) nsList.get(i);
            if(n.getUri().equals(namespaceURI) && n.getPrefix().equals(prefix)) {
                return n;
            }
        }
        return new BasicNamespace(prefix, namespaceURI);
    }

    public boolean isRoot() {
        return parent == null;
    }

}
