/*
 * Mutable holder for a list of RetentionElement values; the setter stores the given list
 * reference, and it starts null.
 */
package com.dorvatix.services.retention.beans;

import java.util.List;

public class RetentionList {

   private List<RetentionElement> retentionElements;

   public List<RetentionElement> getRetentionElements() {
      return retentionElements;
   }

   public void setRetentionElements(List<RetentionElement> retentionElements) {
      this.retentionElements = retentionElements;
   }
}
