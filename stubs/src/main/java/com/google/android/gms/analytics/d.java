// Stand-in for Google Analytics' obfuscated hit builders (com.google.android.gms.analytics.d):
// c builds a screen view hit, a_2 an event hit with category, action and label; a() gives its fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class d {

    static class b {
        protected final Map<String, String> fields = new HashMap<>();

        public Map<String, String> a() {
            return new HashMap<>(fields);
        }
    }

    public static class c extends b {
        public c() {
            fields.put("t", "screenview");
        }
    }

    public static class a_2 extends b {
        public a_2() {
            fields.put("t", "event");
        }

        public a_2 a(String category) {
            fields.put("ec", category);
            return this;
        }

        public a_2 b(String action) {
            fields.put("ea", action);
            return this;
        }

        public a_2 c(String label) {
            fields.put("el", label);
            return this;
        }
    }
}
