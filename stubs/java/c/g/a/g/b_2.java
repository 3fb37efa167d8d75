// Stand-in for an outside camera library known to the code only by shrunk names (not to be had):
// the flash mode, with a() its stored id.
package c.g.a.g;

public enum b_2 {
    AUTO(0), ON(1), OFF(2);

    private final int id;

    b_2(int id) {
        this.id = id;
    }

    public int a() {
        return id;
    }

    /** The mode with this stored id; AUTO for an unknown id. */
    public static b_2 a(int id) {
        for (b_2 m : values()) {
            if (m.id == id) {
                return m;
            }
        }
        return AUTO;
    }
}
