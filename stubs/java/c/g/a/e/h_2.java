// Stand-in for an outside camera library known to the code only by shrunk names (not to be had):
// told a taken photo and its rotation.
package c.g.a.e;

public interface h_2 {
    void a(byte[] data, int destRotation);
}
