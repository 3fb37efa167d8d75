// Stand-in for an outside camera library known to the code only by shrunk names (not to be had):
// its settings store, the single instance i, kept in SharedPreferences once a(Context) has run.
// d() ratio, a() flash mode id, e() HDR mode, c() quality id, b() focus mode, f() front camera;
// a(int) stores the flash mode, b(int) the quality, a(boolean) the front camera choice.
package c.g.a.f;

import android.content.Context;
import android.content.SharedPreferences;

public enum a_2 {
    i;

    private SharedPreferences prefs;

    public void a(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("camera_settings", Context.MODE_PRIVATE);
    }

    private SharedPreferences prefs() {
        if (prefs == null) {
            throw new IllegalStateException("camera settings not initialised");
        }
        return prefs;
    }

    public int d() {
        return prefs().getInt("ratio", 1);
    }

    public int a() {
        return prefs().getInt("flash_mode", c.g.a.g.b_2.AUTO.a());
    }

    public int e() {
        return prefs().getInt("hdr_mode", 0);
    }

    public int c() {
        return prefs().getInt("quality", c.g.a.g.e_2.MEDIUM.a());
    }

    public int b() {
        return prefs().getInt("focus_mode", 0);
    }

    public boolean f() {
        return prefs().getBoolean("front_camera", false);
    }

    public void a(int flashMode) {
        prefs().edit().putInt("flash_mode", flashMode).apply();
    }

    public void b(int quality) {
        prefs().edit().putInt("quality", quality).apply();
    }

    public void a(boolean useFrontCamera) {
        prefs().edit().putBoolean("front_camera", useFrontCamera).apply();
    }
}
