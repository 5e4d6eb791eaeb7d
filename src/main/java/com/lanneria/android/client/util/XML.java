/*
 * Read-only view over a DOM element that gives its tag name, its text and its element children.
 */
package com.lanneria.android.client.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.List;

public class XML {

  private final Element element;

  XML(Element element) {
    this.element = element;
  }

  public XML root() {
    return this;
  }

  public String name() {
    return element.getTagName();
  }

  public String value() {
    // getTextContent joins all descendant text; <m><n>1</n><chat>é</chat></m> gives "1é".
    return element.getTextContent();
  }

  public XML node(String name) {
    for (XML child : children()) {
      if (child.name().equals(name)) {
        return child;
      }
    }
    return null;
  }

  /**
   * Builds a new list on each call and skips text and comment nodes.
   */
  public List<XML> children() {
    List<XML> children = new ArrayList<>();
    for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element) {
        children.add(new XML((Element) node));
      }
    }
    return children;
  }
}
