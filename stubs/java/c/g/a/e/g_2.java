// Stand-in for an outside camera library known to the code only by shrunk names (not to be had):
// told the new zoom level.
package c.g.a.e;

public interface g_2 {
    void e(int zoom);
}
