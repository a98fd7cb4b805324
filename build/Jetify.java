/*
 * Rewrites compiled class files in place so that references to four support-library classes name
 * their AndroidX replacements instead. main walks each folder given as an argument and first
 * collects every path ending in .class. Each class is then read with ASM's ClassReader and passed
 * through a ClassRemapper backed by the fixed mapping. The ClassWriter's output is written back
 * over the same file. SimpleRemapper leaves any name that is not a key of the map unchanged.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;

/**
 * What the Android build's jetifier does for a library written against the old support library
 * (hellocharts): its classes' references to support classes are pointed at their AndroidX
 * successors. Usage: java -cp asm:asm-commons build/Jetify.java <classes folder>...
 */
public class Jetify {

    /**
     * Keys and values are internal names with slashes, the form ASM's remapper matches; a dotted
     * name would never match.
     */
    private static final Map<String, String> SUPPORT_TO_ANDROIDX = Map.of(
            "android/support/v4/view/ViewCompat", "androidx/core/view/ViewCompat",
            "android/support/v4/widget/ScrollerCompat", "androidx/core/widget/ScrollerCompat",
            "android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager",
            "android/support/v4/widget/DrawerLayout", "androidx/drawerlayout/widget/DrawerLayout");

    public static void main(String[] args) throws IOException {
        SimpleRemapper remapper = new SimpleRemapper(SUPPORT_TO_ANDROIDX);
        for (String folder : args) {
            List<Path> classes;
            // The walk stream is closed and fully collected before any file is rewritten, so
            // writing never happens during traversal.
            try (Stream<Path> files = Files.walk(Paths.get(folder))) {
                classes = files.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList());
            }
            for (Path file : classes) {
                ClassReader reader = new ClassReader(Files.readAllBytes(file));
                // Flag 0 makes ASM compute neither max stack sizes nor frames, so the written
                // class keeps the values read from the input.
                ClassWriter writer = new ClassWriter(0);
                reader.accept(new ClassRemapper(writer, remapper), 0);
                Files.write(file, writer.toByteArray());
            }
        }
    }
}
