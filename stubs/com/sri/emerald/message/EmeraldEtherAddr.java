// Stand-in written from this project's callers: the Ethernet address value type of the outside
// message library. The project only tests for arrays of it, so it is a type and nothing more.
package com.sri.emerald.message;

public class EmeraldEtherAddr {
}
