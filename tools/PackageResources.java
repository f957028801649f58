/*
 * Reads R.java line by line, tracking the nested class header last seen so that each int field
 * lands under its resource type. It then walks res/ to learn which resources actually exist, and
 * joins the two maps to write public.xml and ids.xml. Finally it runs aapt over the real res/ and
 * the generated directory together, and fails the build on a non-zero exit.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Build step: packs src/main/res (and src/main/assets) into target/resources.ap_ with Debian's aapt,
 * keeping the ids of the committed R.java. It writes target/res-ids/values/public.xml, giving every
 * resource that exists in res/ its R.java id, and ids.xml, declaring every id of R.java.
 * Run from the project's root: java tools/PackageResources.java
 */
public class PackageResources {
    /**
     * Only int fields written with a hexadecimal literal are picked up; any other field form is
     * ignored.
     */
    static final Pattern FIELD = Pattern.compile("public static final int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+);");
    static final Pattern CLASS = Pattern.compile("public static final class (\\w+) \\{");
    static final Pattern VALUE = Pattern.compile("<(string|color|string-array|integer-array|array|style|dimen|attr|bool|integer)\\s+name=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path res = Path.of("src/main/res");
        Path out = Path.of("target/res-ids/values");
        Files.createDirectories(out);
        // R.java: type -> (field -> id)
        Map<String, Map<String, String>> r = new LinkedHashMap<>();
        String type = null;
        for (String line : Files.readAllLines(Path.of("src/main/java/com/elbefen/medicalcenter/R.java"))) {
            Matcher c = CLASS.matcher(line);
            // Each class header starts a fresh map for its type, and every following field goes
            // into it until the next header.
            if (c.find()) { type = c.group(1); r.put(type, new LinkedHashMap<>()); continue; }
            Matcher f = FIELD.matcher(line);
            // Fields before the first class header, and all styleable fields, are skipped, so
            // neither gets public or id entries.
            if (f.find() && type != null && !type.equals("styleable")) r.get(type).put(f.group(1), f.group(2));
        }
        // what res/ holds: type -> (R field name -> resource name)
        Map<String, Map<String, String>> present = new HashMap<>();
        try (Stream<Path> files = Files.walk(res)) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Qualifiers are cut off the folder name, so drawable-hdpi and drawable both count
                // as type drawable.
                String dir = p.getParent().getFileName().toString().split("-")[0];
                String name = p.getFileName().toString();
                if (dir.equals("values")) {
                    Matcher m = VALUE.matcher(Files.readString(p, StandardCharsets.UTF_8));
                    while (m.find()) {
                        // string-array and integer-array are filed under array, the single class
                        // R.java uses for all three.
                        String t = m.group(1).endsWith("array") ? "array" : m.group(1);
                        // The key is the R field name, where dots become underscores: style
                        // Theme.App is stored under Theme_App and maps back to Theme.App.
                        present.computeIfAbsent(t, k -> new HashMap<>()).put(m.group(2).replace('.', '_'), m.group(2));
                    }
                } else {
                    // Drops the extension and any nine-patch marker: icon.9.png and icon.png both
                    // give icon.
                    String base = name.replaceAll("(\\.9)?\\.[^.]+$", "");
                    present.computeIfAbsent(dir, k -> new HashMap<>()).put(base, base);
                }
            }
        }
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map.Entry<String, Map<String, String>> t : r.entrySet()) {
            // A null map marks type id: every R.java id is taken as it stands and also declared in
            // ids.xml, since ids need not exist in res/.
            Map<String, String> have = t.getKey().equals("id") ? null : present.getOrDefault(t.getKey(), Map.of());
            for (Map.Entry<String, String> f : t.getValue().entrySet()) {
                String name = have == null ? f.getKey() : have.get(f.getKey());
                // R.java fields with no matching resource in res/ are left out of public.xml.
                if (name == null) continue;
                if (have == null) ids.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
                pub.append("  <public type=\"").append(t.getKey()).append("\" name=\"").append(name)
                        .append("\" id=\"").append(f.getValue()).append("\"/>\n");
            }
        }
        Files.writeString(out.resolve("public.xml"), pub.append("</resources>\n"));
        Files.writeString(out.resolve("ids.xml"), ids.append("</resources>\n"));

        // Both res directories go in as -S sources; --auto-add-overlay lets target/res-ids add the
        // declared ids that res/ lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res", "-S", "target/res-ids",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "target/resources.ap_"));
        if (Files.isDirectory(Path.of("src/main/assets"))) cmd.addAll(List.of("-A", "src/main/assets"));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("aapt failed: " + String.join(" ", cmd));
    }
}
