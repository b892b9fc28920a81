/*
 * Three independent static checks, each returning true on one sign of an emulator: text in kernel
 * files, build properties, and files in the system image.
 */
package unnamed;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;

/**
 * Signs of an emulator, for the anti-tamper check.
 */
public class EmulatorDetector {

    public static final String[] pipePaths = { "/dev/socket/qemud", "/dev/qemu_pipe" };

    /** The kernel's tty drivers name goldfish on the emulator. */
    public static boolean hasQEmuDrivers() {
        for (String path : new String[] { "/proc/tty/drivers", "/proc/cpuinfo" }) {
            File file = new File(path);
            // Unreadable files are skipped and read errors are ignored, so a device without these
            // files reports false. Only the first read of each file, at most 1024 bytes, is
            // searched.
            if (!file.canRead())
                continue;
            try (FileInputStream in = new FileInputStream(file)) {
                byte[] data = new byte[1024];
                int count = in.read(data);
                if (count > 0 && new String(data, 0, count).contains("goldfish"))
                    return ( true );
            } catch (Exception ignored) { }
        }
        return ( false );
    }

    public static boolean hasEmulatorBuild() {
        // True as soon as any one build field matches a known emulator name or prefix.
        return ( Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE)
                || Build.PRODUCT.startsWith("sdk") );
    }

    /** The emulator's adb side ships the qemu property and trace tools. */
    public static boolean hasEmulatorAdb() {
        return ( new File("/system/bin/qemu-props").exists() || new File("/dev/qemu_trace").exists() );
    }
}
