// Stand-in for an outside camera library known to the code only by shrunk names (not to be had):
// told the path of a finished video recording.
package c.g.a.e;

public interface a_2 {
    void a(String path);
}
