/*
 * Holds one retention outcome: a table name and its deleted element count, which toString renders
 * as, for example, {table=t, deletedElements=3}.
 */
package com.dorvatix.services.retention.beans;

public class RetentionResult {

   private String table;
   private long deletedElements;

   public RetentionResult(String table, long deletedElements) {
      this.table = table;
      this.deletedElements = deletedElements;
   }

   public String getTable() {
      return table;
   }

   public void setTable(String table) {
      this.table = table;
   }

   public long getDeletedElements() {
      return deletedElements;
   }

   public void setDeletedElements(long deletedElements) {
      this.deletedElements = deletedElements;
   }

   @Override
   public String toString() {
      return "{" + "table=" + table + ", deletedElements=" + deletedElements + '}';
   }
}
