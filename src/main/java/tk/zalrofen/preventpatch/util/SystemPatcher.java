/*
 * Runs root shell batches through libsuperuser. replaceServicesJar remounts /system writable,
 * copies the given file over services.jar with mode 0644, then remounts /system read-only.
 * installUpdateViaRecovery writes /cache/recovery/command naming a zip, then reboots into recovery
 * to install it.
 */
package tk.zalrofen.preventpatch.util;

import eu.chainfire.libsuperuser.Shell;

public class SystemPatcher {
    private static final String SERVICES_JAR = "/system/framework/services.jar";

    public static void replaceServicesJar(String path) {
        Shell.SU.run(new String[]{
                "mount -o rw,remount /system",
                "cp " + path + " " + SERVICES_JAR,
                "chmod 0644 " + SERVICES_JAR,
                "mount -o ro,remount /system"});
    }

    public static void installUpdateViaRecovery(String zipPath) {
        Shell.SU.run(new String[]{
                "mkdir -p /cache/recovery",
                "echo '--update_package=" + zipPath + "' > /cache/recovery/command",
                "reboot recovery"});
    }
}
