/*
 * Wraps the parsed XML of one comet message and tests its top-level message names.
 */
package com.lanneria.android.client.service;

import com.lanneria.android.client.util.XML;

public class Comet {

  private final XML xml;

  public Comet(XML xml) {
    this.xml = xml;
  }

  public XML getXml() {
    return xml;
  }

  /**
   * Looks only at direct children of the wrapped element and skips sequenceNumber; children
   * sequenceNumber and chatMessage with the prefix "chat" give true.
   */
  public boolean hasMessagesStartsWith(String prefix) {
    for (XML message : xml.root().children()) {
      if (!"sequenceNumber".equals(message.name()) && message.name().startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }
}
