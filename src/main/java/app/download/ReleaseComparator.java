/*
 * Orders SlotInfo objects ascending by their boxed sortOrder through Integer.compareTo.
 */
package app.download;

import java.util.Comparator;

public final class ReleaseComparator implements Comparator {
   public final int compare(Object a, Object b) {
      Integer order = ((SlotInfo) a).sortOrder;
      Integer otherOrder = ((SlotInfo) b).sortOrder;
      return order == otherOrder ? 0 : order.compareTo(otherOrder);
   }
}
