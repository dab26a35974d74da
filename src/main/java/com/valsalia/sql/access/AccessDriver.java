/*
 * Driver subclass that hands a new instance of itself to the inherited static method a when the
 * class loads, and whose static cleanup calls into shared fields before requesting finalization
 * and garbage collection.
 */
package com.valsalia.sql.access;

import com.valsalia.sql.HxttDriver;

/**
 * HXTT Access JDBC Driver
 */
public class AccessDriver extends HxttDriver{

     static {
         a(new AccessDriver());
     }

     public AccessDriver() {
         super(9);
     }

     // release mem
     public static final void releaseAll(){
         a3.dW();
         m.dj();
         // Pending finalizers run first, so objects they release can be reclaimed by the
         // collection requested on the next line.
         System.runFinalization();
         System.gc();
     }

     private final static String versionInfo() {
         return "HXTT Access JDBC3.0 Driver (Version 5.2.086) Compiled: July 30, 2015";
     }

     public static void main(String[] args) {

         System.out.println(versionInfo());
     }
}
