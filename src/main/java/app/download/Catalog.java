/*
 * Pairs a list of releases with a fetchedAt string, and equals, hashCode and toString each use
 * both fields.
 */
package app.download;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class Catalog {
   
   public final List<SlotInfo> releases;
   
   public final String fetchedAt;
   
   public Catalog(List<SlotInfo> releases, String fetchedAt) {
      this.releases = releases;
      this.fetchedAt = fetchedAt;
   }
   
   public boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof Catalog)) {
         return false;
      } else {
         Catalog that = (Catalog) other;
         // areEqual compares with equals and treats two nulls as equal.
         if(!Intrinsics.areEqual(this.releases, that.releases)) {
            return false;
         } else if(!Intrinsics.areEqual(this.fetchedAt, that.fetchedAt)) {
            return false;
         } else {
            return true;
         }
      }
   }
   
   public int hashCode() {
      // Combines the same two fields that equals compares, so catalogs that compare equal also
      // hash alike.
      return this.fetchedAt.hashCode() + this.releases.hashCode() * 31;
   }
   
   public String toString() {
      return "Catalog(releases=" + this.releases + ", fetchedAt=" + this.fetchedAt + ")";
   }
}
