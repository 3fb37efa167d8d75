// Stand-in for an outside camera library known to the code only by shrunk names (not to be had):
// told a taken photo's raw data.
package c.g.a.e;

public interface i_2 {
    void a(byte[] data);
}
