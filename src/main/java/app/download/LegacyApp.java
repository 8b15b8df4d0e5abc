/*
 * Holds five app fields, with equality over every field, a matching hash and a toString that lists
 * them all. The second constructor fills in defaults from a bit mask.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;

public final class LegacyApp {
   
   public final String key;
   
   public final String id;
   
   public final String name;
   
   public final String description;
   
   public final boolean featured;
   
   public LegacyApp(String key, String id, String name,
      String description, boolean featured) {
      this.key = key;
      this.id = id;
      this.name = name;
      this.description = description;
      this.featured = featured;
   }
   
   // Default-argument variant: bit 8 of the mask replaces the description with an empty string.
   public LegacyApp(String key, String id, String name, String description, int mask) {
      // featured is always false here whatever the mask; mask 8 gives an empty description and
      // mask 0 keeps the given one.
      this(key, id, name, (mask & 8) != 0 ? "" : description, false);
   }
   
   public boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof LegacyApp)) {
         return false;
      } else {
         LegacyApp that = (LegacyApp) other;
         if(!Intrinsics.areEqual(this.key, that.key)) {
            return false;
         } else if(!Intrinsics.areEqual(this.id, that.id)) {
            return false;
         } else if(!Intrinsics.areEqual(this.name, that.name)) {
            return false;
         } else if(!Intrinsics.areEqual(this.description, that.description)) {
            return false;
         } else if(this.featured != that.featured) {
            return false;
         } else {
            return true;
         }
      }
   }
   
   public int hashCode() {
      // Each step multiplies the running hash by 31 and adds the next field in declaration order,
      // key first; Boolean.hashCode adds 1231 for true and 1237 for false.
      return (this.description.hashCode() + (this.name.hashCode() + (this.id.hashCode() + this.key.hashCode() * 31) * 31) * 31) * 31 + Boolean.hashCode(this.featured);
   }
   
   public String toString() {
      return "LegacyApp(key=" + this.key + ", id=" + this.id + ", name=" + this.name + ", description=" + this.description + ", featured=" + this.featured + ")";
   }
}
