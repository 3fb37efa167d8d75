// Stand-in for an outside camera library known to the code only by shrunk names (not to be had):
// the recording quality, with a() its stored id.
package c.g.a.g;

public enum e_2 {
    LOW(0), MEDIUM(1), HIGH(2);

    private final int id;

    e_2(int id) {
        this.id = id;
    }

    public int a() {
        return id;
    }

    /** The quality with this stored id; MEDIUM for an unknown id. */
    public static e_2 a(int id) {
        for (e_2 q : values()) {
            if (q.id == id) {
                return q;
            }
        }
        return MEDIUM;
    }
}
