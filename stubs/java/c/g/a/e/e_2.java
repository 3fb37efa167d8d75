// Stand-in for an outside camera library known to the code only by shrunk names (not to be had):
// the camera controller: b() zooms in, a() zooms out.
package c.g.a.e;

public interface e_2 {
    void a();

    void b();
}
