/*
 * Reports the installer version as a dotted string built from three constants, "4.3.0".
 */
package com.lanlaza.install.common;

public class InstallerVersion {
   static final int ver_major = 4;
   static final int ver_minor = 3;
   static final int ver_bugfix = 0;

   public static final String getVersionString() {
      return ver_major + "." + ver_minor + "." + ver_bugfix;
   }
}
