// Stand-in for an outside camera library known to the code only by shrunk names (not to be had):
// told the opened camera's flash mode, configuration, and whether it has a flash and a front camera.
package c.g.a.e;

public interface b_2 {
    void a(c.g.a.g.b_2 flashMode, c.g.a.g.d_2 config, boolean hasFlash, boolean hasFrontCamera);
}
