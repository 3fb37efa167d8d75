// Stand-in for a Google Play services Places interface known to the code only by its shrunk name
// (not served here); the code implements it without any of its methods, so it declares none.
package com.google.android.gms.location.k.f;

public interface b_2 {
}
