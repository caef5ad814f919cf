// Stand-in written from this project's callers: a service module that hands out an object.
package com.sri.mps;

public interface MPSRetObjInterface {
   public Object getObject();
}
