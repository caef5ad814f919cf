// Stand-in written from this project's callers: a constants interface; the project uses none of
// its members.
package com.sri.util;

public interface XMLConstants {
}
