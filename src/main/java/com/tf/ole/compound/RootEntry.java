/*
 * Fixed placeholder at index 0 of StorageWriter's entry list: a directory named "Root Entry" with
 * no parent that refuses deletion and renaming.
 */
package com.tf.ole.compound;

import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.Entry;

class RootEntry implements Entry {
   final StorageWriter owner;
   
   RootEntry(StorageWriter owner) {
       this.owner = owner;
   }
   
   public String getName() {
       return "Root Entry";
   }
   
   public boolean isDirectoryEntry() {
       return true;
   }
   
   public boolean isDocumentEntry() {
       return false;
   }
   
   public DirectoryEntry getParent() {
       return null;
   }
   
   public boolean delete() {
       return false;
   }
   
   public boolean renameTo(String name) {
       return false;
   }
}
