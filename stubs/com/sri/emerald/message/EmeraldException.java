// Stand-in written from this project's callers: the checked exception of the outside message
// library (only named in a throws clause).
package com.sri.emerald.message;

public class EmeraldException extends Exception {
}
