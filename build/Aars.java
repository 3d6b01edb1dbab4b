/*
 * Unpacks the AARs under target/aar/main and target/aar/test. Their jars go into classes or
 * test-classes, and only main-scope AARs add a manifest package and res files. A single aapt run
 * then packages the app's manifest and res, plus each collected AAR res directory, into
 * target/resources.ap_ and writes R sources under target/r. Those R sources, except the app's own,
 * are compiled into target/classes, and a test_config.properties naming the APK, manifest and
 * package is written into test-classes. The aapt command grows inside the AAR loop, so aapt runs
 * only after every AAR has been read.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

/**
 * Build helper, run by Maven before compiling: puts the classes of the AARs that Maven copied to
 * target/aar on the class paths, makes each AAR package's R class with Debian's aapt (which also
 * packages the app's resources), and tells Robolectric where those resources are.
 */
public class Aars {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]).toAbsolutePath(), base = target.getParent();
        List<String> packages = new ArrayList<>();
        // -m writes the R.java files into package subdirectories of the -J directory.
        // --auto-add-overlay accepts resources that only the later -S directories of the AARs
        // define.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-I", FRAMEWORK, "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (String scope : List.of("main", "test")) {
            Path dir = target.resolve("aar/" + scope);
            if (!Files.isDirectory(dir)) continue;
            Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            // Sorted, so AARs are handled in name order. A later AAR's jar entry overwrites an
            // earlier one at the same path, and the -S options follow the same order.
            for (Path aar : Files.list(dir).sorted().toList()) {
                // Each AAR gets its own directory named after its file, e.g. aar-res/x.aar, so the
                // files of different AARs never mix.
                Path res = target.resolve("aar-res/" + aar.getFileName());
                boolean hasRes = false;
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String name = e.getName();
                        // && binds tighter than ||, so this matches classes.jar or any .jar under
                        // libs/. Jars are unpacked for both scopes.
                        if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
                            unjar(zip.getInputStream(e), classes);
                        } else if (name.equals("AndroidManifest.xml")) {
                            // Takes the first package attribute in the manifest text. A test-scope
                            // AAR's package is read but never added, so it gets no R class.
                            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, e));
                            if (m.find() && scope.equals("main")) packages.add(m.group(1));
                        } else if (name.startsWith("res/") && !e.isDirectory() && scope.equals("main")) {
                            hasRes = true;
                            // The entry name keeps its res/ prefix, so files land under
                            // aar-res/<aar>/res, the directory passed to aapt below.
                            Path out = res.resolve(name);
                            Files.createDirectories(out.getParent());
                            // Applies to qualified values directories too, such as values-v21. The
                            // edit is a plain text replacement.
                            if (name.startsWith("res/values")) {
                                // aapt is older than these files: it wants ids as items and has no lStar.
                                String text = read(zip, e)
                                        .replaceAll("<id name=", "<item type=\"id\" name=")
                                        .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
                                Files.writeString(out, text);
                            } else {
                                try (InputStream in = zip.getInputStream(e)) {
                                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                                }
                            }
                        }
                    }
                }
                if (hasRes) command.addAll(List.of("-S", res.resolve("res").toString()));
            }
        }
        Path rDir = target.resolve("r");
        Files.createDirectories(rDir);
        Path apk = target.resolve("resources.ap_");
        // --extra-packages makes aapt also write an R class for each collected AAR package, joined
        // with colons.
        command.addAll(List.of("--extra-packages", String.join(":", packages), "-F", apk.toString(),
                "-J", rDir.toString()));
        // inheritIO shows aapt's output in the build log. A non-zero exit stops the build.
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The app's own R classes are in src/main/java; only the libraries' are compiled here.
        Files.deleteIfExists(rDir.resolve("de/zenlavia/skyjo/tv/R.java"));
        List<String> javac = new ArrayList<>(List.of("-d", target.resolve("classes").toString(), "--release", "17"));
        try (var files = Files.walk(rDir)) {
            files.filter(f -> f.toString().endsWith(".java")).forEach(f -> javac.add(f.toString()));
        }
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac failed on the R classes");
        }
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + apk + "\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_custom_package=de.zenlavia.skyjo.tv\n");
    }

    static String read(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /**
     * Copying from the ZipInputStream reads only to the end of the current entry, so each loop
     * turn writes one file and replaces any earlier copy at that path.
     */
    static void unjar(InputStream jar, Path into) throws IOException {
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            if (e.isDirectory()) continue;
            Path out = into.resolve(e.getName());
            Files.createDirectories(out.getParent());
            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
