/*
 * Splits CSS text into an ordered list of rules and comments using a hand-written state machine.
 * scanCSS reads one character at a time and keeps a stack of states; only the top state decides
 * how a character is read. Entering a selector, a block, a declaration or a comment pushes a
 * state, and leaving it pops back to the state below. Selectors become CSSClass entries, each
 * declaration becomes a CSSAttribute inside its rule, and comments go on the latest rule or
 * declaration or are kept as CSSComment entries. Malformed input stops the scan with a
 * RuntimeException that gives the line and column.
 */
package com.norbevia.portal.skin.tools;

import java.util.ArrayList;

public class CSSParser
{
	/**
	 * States kept on the scanner's stack; NO_WHERE is 0, so the zeroed bottom entry starts the
	 * scan between rules.
	 */
	static final int NO_WHERE = 0;
	static final int CLASS_NAME = 1;
	static final int CLASS_STYLE = 2;
	static final int ATTRIBUTE = 3;
	static final int ATTRIBUTE_VALUE = 4;
	static final int COMMENTS = 5;
	static final int PRAGMA = 6;
	static final int LINE_COMMENT = 7;

	/**
	 * Common base of every scanned item; ordering compares toString text, and a null argument
	 * counts as greater than this item.
	 */
	class CSSCommon implements Comparable<Object>
	{
		String comments;

		@Override
		public int compareTo(Object o)
		{
			if (o == null)
			{
				return -1;
			}
			return toString().compareTo(o.toString());
		}

		@Override
		public String toString()
		{
			return comments;
		}
	}

	/**
	 * Ordered by name alone; compareTo casts its argument, so it accepts only other CSSBase
	 * objects.
	 */
	class CSSBase implements Comparable<Object>
	{
		String name;
		ArrayList<CSSAttribute> attributes = new ArrayList<CSSAttribute>();
		ArrayList<String> uses = new ArrayList<String>();
		int refCount;

		@Override
		public int compareTo(Object o)
		{
			return name.compareTo(((CSSBase)o).name);
		}
	}

	class CSSComment extends CSSCommon
	{
	}

	/**
	 * One rule: names holds each comma-separated selector, and attributes holds its declarations
	 * in source order.
	 */
	class CSSClass extends CSSCommon
	{
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<CSSAttribute> attributes = new ArrayList<CSSAttribute>();
		ArrayList<String> uses = new ArrayList<String>();

		/**
		 * Compares attributes and uses as sets by mutual containment, so order and duplicates
		 * don't matter; selector names and comments are ignored, so rules with the same
		 * declarations are equal.
		 */
		@Override
		public boolean equals(Object o)
		{
			if (o instanceof CSSClass)
			{
				CSSClass other = (CSSClass)o;
				for(int i=0;i<other.attributes.size();i++)
				{
					if(!attributes.contains(other.attributes.get(i)))
					{
						return false;
					}
				}
				for(int i=0;i<attributes.size();i++)
				{
					if(!other.attributes.contains(attributes.get(i)))
					{
						return false;
					}
				}
				for(int i=0;i<other.uses.size();i++)
				{
					if(!uses.contains(other.uses.get(i)))
					{
						return false;
					}
				}
				for(int i=0;i<uses.size();i++)
				{
					if(!other.uses.contains(uses.get(i)))
					{
						return false;
					}
				}
				return true;
			}
			else
			{
				return false;
			}
		}

		@Override
		public String toString()
		{
			return names.toString();
		}
	}

	/**
	 * A single declaration; scanCSS stores both name and value trimmed and lower-cased, and
	 * equality ignores comments.
	 */
	class CSSAttribute extends CSSCommon
	{
		String name;
		String value;

		@Override
		public boolean equals(Object attr)
		{
			if (attr instanceof CSSAttribute)
			{
				CSSAttribute test = (CSSAttribute)attr;
				return test.name.equals(name) && test.value.equals(value);
			}
			return false;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	/**
	 * Letters, hyphen and underscore only, so no digit can appear in a property name.
	 */
	private static boolean attributeIdentifier(char c)
	{
		return "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_".indexOf(c) >= 0;
	}

	private static boolean classIdentifier(char c)
	{
		return "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_!#.[]:>*=\"+;".indexOf(c) >= 0;
	}

	private static boolean isWhiteSpace(char c)
	{
		return c == ' ' || c == '\r' || c == '\n' || c == '\t';
	}

	/**
	 * Always throws, so any call ends the scan; row is 1-based and col advances to the next
	 * multiple of four on a tab.
	 */
	private static void error(char c, int row, int col)
	{
		throw new RuntimeException("Unexpected character: '" + c + "' at line " + row + " column " + col + ".");
	}

	private static String getString(String string, boolean toLower)
	{
		String value = string.toString().trim();
		if (toLower)
		{
			value = value.toLowerCase();
		}
		return value;
	}

	/**
	 * Returns the top-level items in source order. Each character updates row and col first; a
	 * branch that must reread the character in a new state steps i and col back by one.
	 */
	public ArrayList<CSSCommon> scanCSS(String buf)
	{
		ArrayList<CSSCommon> classes = new ArrayList<CSSCommon>();
		int[] states = new int[10];
		int level = 0;
		CSSClass cssClass = null;
		CSSAttribute cssAttr = null;
		CSSCommon cssLastTag = null;
		StringBuffer token = new StringBuffer();
		StringBuffer comments = new StringBuffer();
		int col = 0;
		int row = 1;
		int bracket = 0;
		for (int i = 0; i < buf.length(); i++)
		{
			char c = buf.charAt(i);
			if (c == '\t')
			{
				// A tab moves to the next multiple of four; for example, col 5 becomes 8 and col 8
				// becomes 12.
				col = ((col + 4) / 4) * 4;
			}
			else if (c == '\n' || (c == '\r' && (i + 1 >= buf.length() || buf.charAt(i + 1) != '\n')))
			{
				// A CRLF pair counts as one line, because '\r' advances the row only when no '\n'
				// follows it.
				row++;
				col = 0;
			}
			else
			{
				col++;
			}
			if (level < 0)
			{
				error(c, row, col);
			}
			// Only the top of the stack is consulted; the states below wait until the nested
			// construct pops.
			switch (states[level])
			{
				case NO_WHERE:
				{
					if (isWhiteSpace(c))
					{
						// do nothing
					}
					else if (classIdentifier(c))
					{
						// The character is pushed back so that CLASS_NAME reads it as the first
						// selector character.
						level++;
						states[level] = CLASS_NAME;
						i--;
						col--;
					}
					else if (c == '/' && buf.charAt(i + 1) == '*')
					{
						level++;
						states[level] = COMMENTS;
						i++;
					}
					else if (c == '@')
					{
						level++;
						states[level] = PRAGMA;
					}
					else
					{
						error(c, row, col);
					}
					break;
				}
				case CLASS_NAME:
				{
					if (classIdentifier(c))
					{
						// The rule object is created on its first selector character, so
						// whitespace or comments before a selector never add an empty rule.
						if (cssClass == null)
						{
							cssClass = new CSSClass();
							classes.add(cssClass);
							cssLastTag = cssClass;
						}
						token.append(c);
					}
					else if (isWhiteSpace(c))
					{
						// Inside a selector any whitespace is kept as a space. For example,
						// "div\n  p" becomes "div   p", which normalizeSelector collapses to
						// "div p".
						if (token.length() > 0)
						{
							token.append(' ');
						}
					}
					else if (c == '/' && buf.charAt(i + 1) == '*')
					{
						level++;
						states[level] = COMMENTS;
						i++;
					}
					else if (c == ',' || c == '{')
					{
						// Each comma closes one selector; for "a, b {" names receives "a" and then
						// "b".
						cssClass.names.add(normalizeSelector(getString(token.toString(), false)));
						token.setLength(0);
						if (c == '{')
						{
							level++;
							states[level] = CLASS_STYLE;
						}
					}
					else
					{
						error(c, row, col);
					}
					break;
				}
				case CLASS_STYLE:
				{
					if (c == '}')
					{
						// Level drops back past the CLASS_NAME state to NO_WHERE, where the next
						// selector starts a new CSSClass, or an '@' rule begins.
						level -= 2;
						cssClass = null;
						cssLastTag = null;
					}
					else if (isWhiteSpace(c))
					{
						// do nothing
					}
					else if (attributeIdentifier(c))
					{
						level++;
						states[level] = ATTRIBUTE;
						// Reread by ATTRIBUTE so the first letter stays in the property name.
						i--;
						col--;
					}
					else if (c == '#')
					{
						level++;
						states[level] = LINE_COMMENT;
					}
					else if (c == '/' && buf.charAt(i + 1) == '*')
					{
						level++;
						states[level] = COMMENTS;
						i++;
					}
					else if (c == ';')
					{
						// Ignore it
					}
					else
					{
						error(c, row, col);
					}
					break;
				}
				case ATTRIBUTE:
				{
					if (attributeIdentifier(c))
					{
						if (cssAttr == null)
						{
							cssAttr = new CSSAttribute();
							cssClass.attributes.add(cssAttr);
							cssLastTag = cssAttr;
						}
						token.append(c);
					}
					else if (c == ':')
					{
						// The state is replaced rather than pushed, so the end of the value pops
						// straight back to CLASS_STYLE.
						cssAttr.name = getString(token.toString(), true);
						token.setLength(0);
						states[level] = ATTRIBUTE_VALUE;
					}
					else if (isWhiteSpace(c))
					{
						// consume
						// do nothing
					}
					else
					{
						error(c, row, col);
					}
					break;
				}
				case ATTRIBUTE_VALUE:
				{
					// Parentheses are counted so that a ';' or '}' inside url(...) or a similar
					// group stays part of the value.
					if (bracket > 0 || (c != ';' && c != '}'))
					{
						if (c == '(')
						{
							bracket++;
						}
						else if (c == ')')
						{
							bracket--;
						}
						token.append(c);
					}
					else
					{
						// Values are lower-cased like names, so " Red " becomes "red".
						cssAttr.value = getString(token.toString(), true);
						cssLastTag = cssAttr;
						cssAttr = null;
						token.setLength(0);
						level--;
						// A '}' with no ';' before it ends the attribute, and is read again by the
						// block state, which ends the rule.
						if (c == '}')
						{
							i--;
							col--;
						}
					}
					break;
				}
				case COMMENTS:
				{
					if (c == '*' && buf.charAt(i + 1) == '/')
					{
						// A comment that closes after a rule or declaration is stored on it and
						// replaces any earlier comment there; with no such item, for example
						// between rules, it becomes its own CSSComment.
						if (cssLastTag != null)
						{
							cssLastTag.comments = comments.toString().trim();
							comments.setLength(0);
						}
						else
						{
							CSSComment cssComment = new CSSComment();
							cssComment.comments = comments.toString().trim();
							classes.add(cssComment);
							comments.setLength(0);
						}
						level--;
						i++;
					}
					else if (c != '=')
					{
						comments.append(c);
					}
					break;
				}
				case PRAGMA:
				{
					// At-rules are skipped to the end of their line.
					if (c == '\r' || c == '\n')
					{
						level--;
					}
					break;
				}
				case LINE_COMMENT:
				{
					if (c == '\r' || c == '\n')
					{
						level--;
					}
					break;
				}
			}
		}

		return classes;
	}

	/**
	 * Each run of whitespace becomes one space; getString has already trimmed both ends.
	 */
	private String normalizeSelector(String selector)
	{
		return selector.replaceAll("\\s+", " ");
	}
}
