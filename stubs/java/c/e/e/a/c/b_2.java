// Stand-in for an outside calling library's preferences helper, known to the code only by its shrunk
// name (not to be had): e() is the single instance, b() the stored call user (its login), kept in
// SharedPreferences (saveCallUser), or null while none is stored.
package c.e.e.a.c;

import android.content.Context;
import android.content.SharedPreferences;

import com.elnetec.ElneTecApplication;

public class b_2 {
    private static final String PREFS = "call_user_prefs";
    private static final String KEY_USER = "call_user";
    private static b_2 instance;

    private final SharedPreferences prefs;

    private b_2(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized b_2 e() {
        if (instance == null) {
            instance = new b_2(ElneTecApplication.getInstance());
        }
        return instance;
    }

    public String b() {
        return prefs.getString(KEY_USER, null);
    }

    /** Stores the call user the call service signs in for. */
    public void saveCallUser(String user) {
        prefs.edit().putString(KEY_USER, user).apply();
    }
}
