package io.github.torratia.gallerymemories;

import android.content.pm.ApplicationInfo;

import io.github.libxposed.api.XposedHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.shadows.ShadowLooper;

/** The hooked apps' side for CatalogModule: their APKs, made at run time, and their calls. */
final class TargetApp {
    static final String VAULT = "com.miui.personalassistant";
    static final String GLOBAL = "com.mi.globalminusscreen";
    static final String GALLERY = "com.miui.gallery";
    private static final Map<String, ApplicationInfo> KNOWN = new HashMap<>();

    /** A framework that loaded the module and told it that the target is ready. */
    static XposedHost framework(String target) throws Exception {
        var framework = new XposedHost();
        framework.packageReady(target, known(target), TargetApp.class.getClassLoader());
        return framework;
    }

    /**
     * The target's screen shows an item of that package through the framework; each response is
     * a package name, or any other object to pass as it is.
     */
    static void show(XposedHost framework, Object screen, String item, Object... responses)
            throws Throwable {
        String bean = screen.getClass().getPackageName() + ".bean.PickerDetailResponse";
        Class<?> wrapper = Class.forName(bean + "Wrapper");
        var list = new ArrayList<>();
        for (Object response : responses) {
            list.add(response instanceof String name
                    ? Class.forName(bean).getConstructor(String.class).newInstance(name)
                    : response);
        }
        framework.call(screen.getClass().getDeclaredMethod("updateShow", wrapper), screen,
                wrapper.getConstructor(String.class, List.class).newInstance(item, list));
        ShadowLooper.idleMainLooper();
    }

    /** The APK of the build that CatalogModule knows, by its dex files' sizes and CRC-32s. */
    static synchronized ApplicationInfo known(String target) throws IOException {
        if (!KNOWN.containsKey(target)) {
            KNOWN.put(target, GLOBAL.equals(target)
                    ? apk(target, 9_212_028L, 811719631L, 8_947_176L, 1014217671L,
                            2_648_756L, 3851829472L)
                    : apk(target, 9_910_380L, 502134685L, 9_484_648L, 2354093959L,
                            5_804_576L, 3346534691L));
        }
        return KNOWN.get(target);
    }

    /** An APK whose classes.dex, classes2.dex, ... have these sizes and CRC-32s, in pairs. */
    static ApplicationInfo apk(String name, long... sizesAndCrcs) throws IOException {
        File file = File.createTempFile(name, ".apk");
        file.deleteOnExit();
        try (var zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < sizesAndCrcs.length; i += 2) {
                zip.putNextEntry(new ZipEntry(i == 0 ? "classes.dex" : "classes" + (i / 2 + 1) + ".dex"));
                zip.write(filler((int) sizesAndCrcs[i], sizesAndCrcs[i + 1]));
                zip.closeEntry();
            }
        }
        var info = new ApplicationInfo();
        info.sourceDir = file.getPath();
        return info;
    }

    /** Zero bytes whose last four are set so that their CRC-32 comes out as crc. */
    private static byte[] filler(int size, long crc) {
        int[] table = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            table[n] = c;
        }
        // Walking back from the wanted register finds the table index of each of the last four
        // steps; each table entry has its own top byte.
        int[] index = new int[4];
        int register = ~(int) crc;
        for (int k = 3; k >= 0; k--) {
            for (int i = 0; i < 256; i++) if (table[i] >>> 24 == register >>> 24) index[k] = i;
            register = (register ^ table[index[k]]) << 8;
        }
        byte[] data = new byte[size];
        var prefix = new CRC32();
        prefix.update(data, 0, size - 4);
        register = ~(int) prefix.getValue();
        for (int k = 0; k < 4; k++) {
            data[size - 4 + k] = (byte) (register ^ index[k]);
            register = (register >>> 8) ^ table[index[k]];
        }
        return data;
    }
}
