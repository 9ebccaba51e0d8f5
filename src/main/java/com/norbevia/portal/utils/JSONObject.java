package com.norbevia.portal.utils;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * JSONObject uses a stringBuffer to build an object or an array
 * Example usage:
 * JSONObject aWriter = new JSONObject();
 *	aWriter.addObjectMember("anObject");
 *	aWriter.addMember("aString","MyString");
 *	aWriter.addMember("aNumber", 42);
 *	aWriter.addScriptMember("aStringArray","[ \"a\", \"b\" ]");
 *	aWriter.endObject();
 *	aWriter.addArrayMember("anArray");
 *	aWriter.addValue("AString2");
 *	aWriter.addObject();
 *	aWriter.endObject();
 *	aWriter.endArray();
 *
 *  aWriter.write(theWriter) - where theWriter is instance of
 *    javax.xml.stream.XMLStreamWriter
 *  or aWriter.write(theStringBuffer)
 */
public class JSONObject 
{
    /**
     * Holds only the members of the top-level object; write() adds the outer braces.
     */
    private StringBuffer sb;		//string buffer to build object
    /**
     * When true, the next item is preceded by ", ". Opening an object or array and writing a
     * member name reset it, so no comma follows "{ ", "[ " or "name: ".
     */
    private boolean more;		//indicates that a membervalue or arrayelement has been processed
    private int arrayLevel;		//keeps track of the nested array level
    private int objectLevel;	//keeps track of the nested object level

    /**
     * Constructor for JsonObject
     * initializes the stringBuffer and instance variables
     */
    public JSONObject ()
    {
        clear();	//initialize
    }

    /**
     * Resets the stringBuffer and nested levels
     *
     */
    public void clear()
    {
        sb = new StringBuffer ();
        more = false;
        arrayLevel = 0;
        objectLevel = 0;
    }

    /**
     * Adds a named pair: name(String):value(String)
     * no object or array
     * example: addMember ("aString", aString);
     *
     * @param name
     * @param value
     */
    public void addMember (String name, String value)
    {
        // Name first, then value: the name leaves more false, so no comma lands between "name: "
        // and its value.
        addMember (name);
        addValue (value);
    }

    /**
     * Adds a named pair: name(String):value(int)
     * no object or array
     * example: addMember ("anInt", anInt);
     *
     * @param name
     * @param value
     */
    public void addMember (String name, int value)
    {
        addMember (name);
        addValue (value);
    }

    /**
     * Adds a named pair: name(String):value(boolean)
     * no object or array
     * example: addMember ("@IsRef", boolValue);
     *
     * @param name
     * @param value
     */
    public void addMember (String name, boolean value)
    {
        addMember (name);
        addValue (value);
    }

    /**
     * Adds a named pair: name(String):{ objectliteral }
     * and begins an object
     *
     * Calls addMember (name), addObject()
     *
     * @param name
     * @see #endObject
     */
    public void addObjectMember (String name)
    {
        addMember (name);
        addObject();
    }

    /**
     * Adds a named pair name(string):script(String)
     *
     * @param name (String)
     * @param script (String)
     */
    public void addScriptMember (String name, String script)
    {
        addMember (name);
        addScriptValue (script);
    }

    /**
     * Adds a named pair name(string):[ arrayliteral ]
     * and begins a new array
     *
     * Calls addMember (name), addArray()
     *
     * @param name(String)
     * @see #endArray
     *
     */
    public void addArrayMember (String name)
    {
        addMember (name);
        addArray();
    }

    /**
     * Begins a JavaScript object: { }
     *
     * increments the objectLevel
     */
    public void addObject()
    {
        addOptionalSep();
        sb.append ('{');
        sb.append (' ');
        // Cleared so the first member or element inside the braces gets no leading comma.
        more = false;
        objectLevel++;
    }

    /**
     * Ends a JavaScript object: { }
     *
     * decrements current object nested level
     * throws a runtime exception if called without designated outstanding addObject
     */
    public void endObject()
    {
        // Only the count of open objects is checked, so objectLevel never goes below zero.
        if (objectLevel <= 0) {
            throw new RuntimeException("endObject() called without addObject()");
        }
        sb.append(' ');
        sb.append ('}');
        // Set so that a following sibling is preceded by a comma.
        more = true;
        objectLevel--;
    }

    /**
     * Begins a javascript array literal [ ]
     *
     * increments the arrayLevel
     *
     */
    public void addArray()
    {
        addOptionalSep();
        sb.append ('[');
        sb.append (' ');
        more = false;
        arrayLevel++;
    }

    /**
     * Ends a javascript array literal: [ ]
     *
     * decrements the arrayLevel
     * throws a RuntimeException - if call endArray without addArray
     *
     */
    public void endArray()
    {
        if (arrayLevel <= 0) {
            throw new RuntimeException ("endArray() called without addArray()");
        }
        sb.append(' ');
        sb.append(']');
        more = true;
        arrayLevel--;
    }

    /**
     * Adds a javascript string literal value to the stringBuffer
     * Passes the string through the EncodingUtils javascriptencode method
     *
     * Example: addValue ("aString") adds: "aString"
     *
     * @param value must be in Unicode format so that it can be converted to UTF-8 later
     */
    public void addValue(String value)
    {
        addOptionalSep();
        // A null value is written as the bare literal null, without quotes.
        if( value != null) {
            sb.append ('"');
            // The quotes are added here; only the characters between them go through
            // javascriptencode.
            EncodingUtils.javascriptencode (value, sb);
            sb.append ('"');
        }
        else
        {
            sb.append ("null");
        }
        more = true;
    }

    /**
     * Adds an integer value to the string buffer
     *
     * Example addValue (42) adds: 42
     *
     * @param value
     */
    public void addValue(int value)
    {
        addOptionalSep();
        sb.append(value);
        more = true;
    }

    /**
     * adds a boolean value to the stringBuffer
     *
     * Example: addValue (aboolvalue) adds: true or false
     *
     * @param value
     */
    public void addValue(boolean value)
    {
        addOptionalSep();
        sb.append(value);
        more = true;
    }

    /**
     * Adds a String value representing a javascript object or expression without encoding
     * Example addScriptValue ("{ a: 42, b: \"string value\" }")
     *
     * @param script String representation of a script
     */
    public void addScriptValue(String script)
    {
        // Appended verbatim without encoding, so the caller must pass syntax that is valid where
        // it lands.
        addOptionalSep();
        if( script != null)
        {
            sb.append (script);
        }
        else
        {
            sb.append ("null");
        }
        more = true;
    }

    /**
     * Writes the current instance stringBuffer
     * Uses method writeCharacters
     *
     * @param out
     * @throws XMLStreamException
     */
    public void write( XMLStreamWriter out) throws XMLStreamException {

        // Output is refused while any object or array is still open. Example: addMember("a", 1)
        // then write gives "{ a: 1 }".
        if( arrayLevel > 0 || objectLevel > 0) {
            throw new RuntimeException ("unbalanced nesting objects or arrays");
        }

        out.writeCharacters("{ ");
        out.writeCharacters (sb.toString());
        out.writeCharacters (" }");
    }

    /**
     * write
     *
     * writes an object into a string buffer
     *
     * @param JSONString String Buffer to write out
     */
    public void write (StringBuffer JSONString)
    {
        if( arrayLevel > 0 || objectLevel > 0) {
            throw new RuntimeException ("unbalanced nesting objects or arrays");
        }

        JSONString.append('{');
        JSONString.append(' ');
        JSONString.append(sb.toString());
        JSONString.append(' ');
        JSONString.append('}');
    }

    /**
     * Adds a named member to the name(string) value pair,
     * calls addOptionalSep
     *
     * passes the name to the EncodingUtils javascriptencode method
     *
     * addMember ("aName(") adds: "aName(":
     *
     * @param name(String)
     */
    private void addMember (String name)
    {
        addOptionalSep();
        // Names that pass as identifiers are written bare, others quoted. Example: aString gives
        // aString: but "@IsRef" gives "@IsRef": because '@' cannot start an identifier. An empty
        // name is quoted.
        if ( !isJavascriptIdentifier(name) ) {
            sb.append('"');
            EncodingUtils.javascriptencode(name, sb);
            sb.append('"');
        }
        else {
            sb.append (name);
        }
        sb.append(':');
        sb.append(' ');
    }

    /**
     * addOptionalSep() adds an optional comma character to the String Buffer
     * if more value exists
     *
     */
    private void addOptionalSep()
    {
        // The separator is emitted at most once per item, because more is cleared here.
        if (more)
        {
            sb.append(',');
            sb.append(' ');
            more = false;
        }
    }

    /**
     * Test string to see if it could be a valid javascript identifier
     *
     * @param s String to be tested
     *
     * @return true if the string passes test
     */
    private boolean isJavascriptIdentifier(String s)
    {
        // A null name throws NullPointerException here.
        if (s.length() == 0) {
            return false;
        }

        // Uses Java identifier rules, so '$' and '_' are accepted as a start.
        if (!Character.isJavaIdentifierStart(s.charAt(0))) {
            return false;
        }

        for (int i = 1; i < s.length(); i++) {
            if (!Character.isJavaIdentifierPart(s.charAt(i))) {
                return false;
            }
        }

        return true;
    }


}
