/*
 * Holds fully qualified permission names as string constants, grouped in a nested permission class
 * so code can refer to them as Manifest.permission.NAME instead of repeating the literal strings.
 */
package com.jalrovia.sportdv;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.jalrovia.sportdv.permission.JPUSH_MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.jalrovia.sportdv.permission.MIPUSH_RECEIVE";
        public static final String PROCESS_PUSH_MSG = "com.jalrovia.sportdv.permission.PROCESS_PUSH_MSG";
        public static final String PUSH_PROVIDER = "com.jalrovia.sportdv.permission.PUSH_PROVIDER";
        public static final String PUSH_WRITE_PROVIDER = "com.jalrovia.sportdv.permission.PUSH_WRITE_PROVIDER";
        /**
         * This name has an extra openadsdk segment, unlike the other constants.
         */
        public static final String TT_PANGOLIN = "com.jalrovia.sportdv.openadsdk.permission.TT_PANGOLIN";
    }
}
