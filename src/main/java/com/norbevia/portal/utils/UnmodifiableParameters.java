package com.norbevia.portal.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.xml.stream.XMLStreamReader;

/**
 * A read-only copy of a Parameters: every read works as on the original, every change throws
 * UnsupportedOperationException.
 */
public class UnmodifiableParameters extends Parameters {

    public UnmodifiableParameters(Parameters wrapped) {
        super();
        super.add(wrapped);
    }

    public NameValuePair add(String name, String value) {
        throw new UnsupportedOperationException();
    }

    public NameValuePair add(String name, String[] values) {
        throw new UnsupportedOperationException();
    }

    public boolean add(Object o) {
        throw new UnsupportedOperationException();
    }

    public boolean addAll(Collection c) {
        throw new UnsupportedOperationException();
    }

    public boolean remove(String name) {
        throw new UnsupportedOperationException();
    }

    public boolean remove(Object o) {
        throw new UnsupportedOperationException();
    }

    public boolean removeAll(Collection c) {
        throw new UnsupportedOperationException();
    }

    public boolean retainAll(Collection c) {
        throw new UnsupportedOperationException();
    }

    public void clear() {
        throw new UnsupportedOperationException();
    }

    public void setValue(String name, String value) {
        throw new UnsupportedOperationException();
    }

    public void setValues(String name, String[] values) {
        throw new UnsupportedOperationException();
    }

    public void read(XMLStreamReader xsr) {
        throw new UnsupportedOperationException();
    }

    public Iterator iterator() {
        return Collections.unmodifiableList(new ArrayList(this)).iterator();
    }
}
