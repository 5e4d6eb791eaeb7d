/*
 * Parses a pack, a string of zero or more top-level XML elements, into XML nodes by wrapping it in
 * a single pack root.
 */
package com.lanneria.android.client.util;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class XmlPackParser {

  public boolean isValid(String pack) {
    try {
      // Text with no element, such as "hi", parses to an empty list and counts as invalid.
      return !parse(pack).isEmpty();
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  public List<XML> parse(String pack) {
    try {
      // Without the wrapper "<a/><b/>" would not be one well-formed document; with it the result
      // is [a, b]. Any failure becomes IllegalArgumentException.
      Element wrapper = DocumentBuilderFactory.newInstance().newDocumentBuilder()
              .parse(new InputSource(new StringReader("<pack>" + pack + "</pack>")))
              .getDocumentElement();
      return new XML(wrapper).children();
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
  }
}
