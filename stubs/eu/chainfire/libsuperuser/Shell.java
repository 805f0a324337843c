// Stand-in for libsuperuser's root shell and the rooted device behind it: root is granted
// unless rooted is set to false; commands are kept, in order, in commands, and none is run.
package eu.chainfire.libsuperuser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Shell {
    public static class SU {
        public static volatile boolean rooted = true;
        public static final List<String> commands = Collections.synchronizedList(new ArrayList<String>());

        public static boolean available() {
            return rooted;
        }

        public static List<String> run(String command) {
            return run(new String[]{command});
        }

        // null when root is not granted, as the library answers; else the commands' output
        public static List<String> run(String[] commands) {
            if (!rooted) {
                return null;
            }
            SU.commands.addAll(Arrays.asList(commands));
            // Always empty, whereas the library returns what the commands print.
            return new ArrayList<>();
        }
    }
}
