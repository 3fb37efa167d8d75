// Stand-in for an outside camera library known to the code only by shrunk names (not to be had):
// the configuration of the opened camera.
package c.g.a.g;

public final class d_2 {
    public final int cameraId;
    public final boolean frontCamera;
    public final e_2 quality;

    public d_2(int cameraId, boolean frontCamera, e_2 quality) {
        this.cameraId = cameraId;
        this.frontCamera = frontCamera;
        this.quality = quality;
    }
}
