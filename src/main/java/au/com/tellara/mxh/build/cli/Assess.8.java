package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.build.source.RelationshipGraph;
import au.com.tellara.mxh.kernel.Citation;
import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class Assess {
    /**
     * The whole string must match, so a descriptor such as "Lpsdi/x/Y;" or a bare "psdi" is not
     * taken. Only internal names starting with "psdi/" qualify.
     */
    private static final Pattern PSDI_JVM_NAME = Pattern.compile("psdi(/[A-Za-z_$][A-Za-z0-9_$]*)+");

    /** Reads the launch points (scriptlaunchpoint) into autoscript name -> object name, both upper-cased.
     *  An autoscript listed for several objects keeps the first one. */
    private static Map<String, String> scriptObjects(Path launchPointsDir) {
        Map<String, String> out = new TreeMap<>();
        // Without launch points every file is scanned in pass 1 with no host object.
        if (launchPointsDir == null || !Files.isDirectory(launchPointsDir)) return out;
        Path lp = first(launchPointsDir, "scriptlaunchpoint.json", "SCRIPTLAUNCHPOINT.json");
        if (lp == null) return out;
        try {
            for (JsonNode n : Json.MAPPER.readTree(lp.toFile())) {
                String script = text(n, "autoscript").toUpperCase(), obj = text(n, "objectname").toUpperCase();
                // Entries with a blank script or object name are dropped.
                if (!script.isBlank() && !obj.isBlank()) out.putIfAbsent(script, obj);
            }
        } catch (Exception e) { throw new HarnessException("read launch points " + lp, e); }
        return out;
    }

    /** Scan without class-to-object maps. */
    private static Scan scan(List<String> objects, List<Path> codeDirs, Path root, RelationshipGraph graph,
                             Map<String, String> scriptObjects) {
        // Empty maps stand in for the class-to-object lookups.
        return scan(objects, codeDirs, root, graph, scriptObjects, Map.of(), Map.of());
    }

    /** Scans every .java, .py, .js and .xml file under the code dirs; {@code classObjects} and
     *  {@code classToObject} are passed through to scanFile. */
    private static Scan scan(List<String> objects, List<Path> codeDirs, Path root, RelationshipGraph graph,
                             Map<String, String> scriptObjects, Map<String, String> classObjects,
                             Map<String, String> classToObject) {
        Scan s = new Scan();
        s.objects.addAll(objects);
        List<Path> files = new ArrayList<>();
        for (Path d : codeDirs) {
            if (!Files.isDirectory(d)) continue;
            try (Stream<Path> w = Files.walk(d)) {
                w.filter(Files::isRegularFile).filter(Assess::interesting).sorted().forEach(files::add);
            } catch (Exception e) { throw new HarnessException("scan " + d, e); }
        }
        Map<Path, String> stems = new LinkedHashMap<>();
        // Only the last extension is dropped ("A.B.py" becomes "A.B"). The result is upper-cased
        // to match the keys built by scriptObjects.
        for (Path p : files) stems.put(p, p.getFileName().toString().replaceFirst("\\.[^.]+$", "").toUpperCase());
        // Pass 2 reads invokedFrom and untiedByFile, so every file must finish pass 1 first.
        for (Path p : files) { // pass 1: each file with its own launch point object, if any
            scanFile(s, p, root, graph, scriptObjects.get(stems.get(p)), classObjects, classToObject, null);
            s.read.add(p);
            if (isPresentation(p)) s.screens.add(p);
        }
        for (Path p : files) { // pass 2: a file without a launch point that other scanned files call is
            // rescanned once per caller, with the caller as host
            String stem = stems.get(p);
            Set<String> callers = s.invokedFrom.get(stem);
            // A file with its own launch point keeps its pass-1 result even when other files call
            // it.
            if (callers == null || callers.isEmpty() || scriptObjects.containsKey(stem)) continue;
            String rel = cite(p, root);
            // Sites are keyed by the cited path, so this lookup must use the same cite() form that
            // scanFile records under.
            List<String> earlier = s.untiedByFile.remove(rel); // take back this file's untied sites from pass 1
            // A file that left nothing untied in pass 1 is not rescanned, even when it has
            // callers.
            if (earlier == null || earlier.isEmpty()) continue;
            s.untied -= earlier.size();
            s.untiedSites.removeAll(earlier);
            // Pass 1 counted this file once and is undone here. Each rescan is undone at the
            // decrement below, and one count is restored after the loop.
            s.files--;
            // A sorted copy gives a fixed rescan order regardless of how the caller set was
            // filled.
            for (String caller : new TreeSet<>(callers)) {
                scanFile(s, p, root, graph, caller, classObjects, classToObject, "library called from " + caller);
                s.files--; // the rescans count as one file
            }
            s.files++;
            // This credits the pass-1 untied count to the caller rule, whatever the rescans then
            // tie.
            s.tiedBy.merge("library caller", earlier.size(), Integer::sum);
        }
        return s;
    }

    /** Reads every .jar among the sources, or under source directories, without running it: records its class
     *  names, the psdi type references in each constant pool with their sites, each class's superclass, its
     *  declared method signatures, and the method refs its code invokes. */
    private static void scanJars(Scan s, List<Path> sources, Path root) {
        List<Path> jars = new ArrayList<>();
        for (Path src : sources) {
            if (Files.isRegularFile(src) && src.toString().toLowerCase().endsWith(".jar")) { jars.add(src); }
            else if (Files.isDirectory(src)) {
                try (Stream<Path> w = Files.walk(src)) {
                    w.filter(Files::isRegularFile).filter(p -> p.toString().toLowerCase().endsWith(".jar"))
                            .sorted().forEach(jars::add);
                } catch (Exception e) { throw new HarnessException("scan " + src, e); }
            }
        }
        // Jars given directly and jars found under directories are merged into one sorted order.
        Collections.sort(jars);
        for (Path jar : jars) {
            String jarCite = cite(jar, root);
            s.read.add(jar);
            s.jarsScanned++;
            try (JarInputStream in = new JarInputStream(Files.newInputStream(jar))) {
                List<Map.Entry<String, byte[]>> classes = new ArrayList<>();
                JarEntry entry;
                while ((entry = in.getNextJarEntry()) != null) {
                    if (!entry.isDirectory() && entry.getName().endsWith(".class")) {
                        // readAllBytes consumes the current entry so the next getNextJarEntry
                        // starts cleanly.
                        classes.add(Map.entry(entry.getName(), in.readAllBytes())); // drained before next entry
                    }
                }
                // Classes are processed in name order so recorded sites do not depend on their
                // order inside the jar.
                classes.sort(Map.Entry.comparingByKey());
                for (Map.Entry<String, byte[]> e : classes) {
                    String where = jarCite + "!" + e.getKey();
                    s.jarClasses.add(e.getKey().replaceFirst("\\.class$", "").replace('/', '.'));
                    for (String ref : classConstantPoolTypeRefs(e.getValue())) {
                        s.psdiTypes.add(ref);
                        s.typeSites.computeIfAbsent(ref, k -> new ArrayList<>()).add(where);
                    }
                    readClassStructure(s, e.getValue(), where);
                }
            } catch (Exception e) { throw new HarnessException("scan " + jar, e); }
        }
    }

    private static void readClassStructure(Scan s, byte[] bytes, String where) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // Bytes without the class-file magic are ignored.
            if (in.readInt() != 0xCAFEBABE) return;
            in.readUnsignedShort(); // minor
            in.readUnsignedShort(); // major
            int count = in.readUnsignedShort();
            // These arrays are indexed by constant-pool index. Slot 0 is never filled because the
            // pool counts from 1.
            String[] utf = new String[count];
            int[] cls = new int[count];
            int[] natName = new int[count];
            int[] natDesc = new int[count];
            int[] refCls = new int[count];
            int[] refNat = new int[count];
            boolean[] isMethodRef = new boolean[count];
            boolean[] invoked = new boolean[count]; // marked by invoke instructions or method handles
            int[] handleRef = new int[count]; // CONSTANT_MethodHandle reference_index
            for (int i = 1; i < count; i++) {
                int tag = in.readUnsignedByte();
                switch (tag) {
                    // readUTF reads a 2-byte length followed by modified UTF-8, which is the
                    // CONSTANT_Utf8 layout.
                    case 1 -> utf[i] = in.readUTF();
                    case 7 -> cls[i] = in.readUnsignedShort();
                    case 12 -> { natName[i] = in.readUnsignedShort(); natDesc[i] = in.readUnsignedShort(); }
                    case 10, 11 -> { refCls[i] = in.readUnsignedShort(); refNat[i] = in.readUnsignedShort();
                                     isMethodRef[i] = true; }
                    // The reference_kind byte is skipped and only the referenced constant is kept.
                    case 15 -> { in.readUnsignedByte(); handleRef[i] = in.readUnsignedShort(); }
                    case 19 -> in.skipBytes(2); // Module
                    case 20 -> in.skipBytes(2); // Package
                    case 3, 4, 9, 17, 18 -> in.skipBytes(4); // int/float, fieldref, dynamic, invokedynamic
                    // The extra increment skips the unusable slot that follows each long or
                    // double.
                    case 5, 6 -> { in.skipBytes(8); i++; } // long/double take two slots
                    case 8, 16 -> in.skipBytes(2); // string/methodtype: utf8 ref — not a call edge
                    default -> { return; } // unknown tag: give up on this class
                }
            }
            in.readUnsignedShort(); // access flags
            int thisIdx = in.readUnsignedShort();
            int superIdx = in.readUnsignedShort();
            String self = utf[cls[thisIdx]].replace('/', '.');
            if (superIdx != 0) s.jarSuper.put(self, utf[cls[superIdx]].replace('/', '.')); // 0 only for java/lang/Object
            int ifaces = in.readUnsignedShort();
            in.skipBytes(2 * ifaces);
            int fields = in.readUnsignedShort();
            // Each field_info has access, name and descriptor (6 bytes) before its attributes.
            for (int f = 0; f < fields; f++) { in.skipBytes(6); skipAttributes(in); }
            int methods = in.readUnsignedShort();
            Set<String> declared = s.jarDeclared.computeIfAbsent(self, k -> new TreeSet<>());
            for (int m = 0; m < methods; m++) {
                in.readUnsignedShort(); // access flags
                String name = utf[in.readUnsignedShort()];
                String desc = utf[in.readUnsignedShort()];
                // Each entry is name plus descriptor, e.g. "run(Ljava/lang/String;)V".
                declared.add(name + desc);
                int attrs = in.readUnsignedShort();
                for (int a = 0; a < attrs; a++) {
                    String an = utf[in.readUnsignedShort()];
                    int len = in.readInt();
                    byte[] body = in.readNBytes(len); // read every attribute body so the stream stays aligned
                    if ("Code".equals(an)) markInvoked(body, invoked);
                }
            }
            // Method handles are marked only after every Code attribute has been read, so both
            // sources of marks are in place before refs are collected.
            for (int i = 1; i < count; i++) {
                if (handleRef[i] > 0 && handleRef[i] < count) invoked[handleRef[i]] = true; // method handles count as invoked
            }
            for (int i = 1; i < count; i++) {
                if (isMethodRef[i] && invoked[i]) {
                    String owner = utf[cls[refCls[i]]].replace('/', '.');
                    String sig = utf[natName[refNat[i]]] + utf[natDesc[refNat[i]]];
                    // Keys look like "a.B#run()V". Every class site that invokes the ref is
                    // appended, duplicates included.
                    s.jarCalls.computeIfAbsent(owner + "#" + sig, k -> new ArrayList<>()).add(where);
                }
            }
        } catch (Exception e) { /* an unreadable class keeps whatever was recorded before the failure */ }
    }

    /** Marks each constant-pool index named by an invoke instruction in a Code attribute body. Instruction lengths
     *  cover wide and the 4-byte-aligned tableswitch/lookupswitch layouts; a layout that does not fit stops the
     *  scan, keeping what was marked so far. */
    static void markInvoked(byte[] codeAttr, boolean[] invoked) {
        // The body starts after attribute_name_index and attribute_length: max_stack (2 bytes),
        // max_locals (2) and then code_length at bytes 4..7.
        if (codeAttr.length < 8) return; // max_stack + max_locals + code_length
        int codeLen = ((codeAttr[4] & 0xff) << 24) | ((codeAttr[5] & 0xff) << 16)
                | ((codeAttr[6] & 0xff) << 8) | (codeAttr[7] & 0xff);
        int start = 8;
        // The end is clamped to the array so a code_length larger than the body cannot read past
        // it.
        int end = Math.min(codeAttr.length, start + codeLen);
        int pc = start;
        while (pc < end) {
            int op = codeAttr[pc] & 0xff, len;
            // pc + 2 < end guarantees both index bytes exist before they are read.
            if (op >= 0xb6 && op <= 0xb9 && pc + 2 < end) { // invokevirtual..invokeinterface
                int idx = ((codeAttr[pc + 1] & 0xff) << 8) | (codeAttr[pc + 2] & 0xff);
                if (idx > 0 && idx < invoked.length) invoked[idx] = true;
            }
            switch (op) {
                case 0x10, 0x12, 0xbc, 0x15, 0x16, 0x17, 0x18, 0x19, 0x36, 0x37, 0x38, 0x39, 0x3a, 0xa9 -> len = 2;
                case 0x11, 0x13, 0x14, 0xbd, 0xc0, 0xa7, 0xa8, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xbb, 0xc1,
                        0xc6, 0xc7, 0x84 -> len = 3;
                case 0xba, 0xb9, 0xc9, 0xc8 -> len = 5;
                case 0xc5 -> len = 4;
                // A wide-prefixed iinc carries two 2-byte operands (6 bytes). Any other wide form
                // has one 2-byte index (4 bytes).
                case 0xc4 -> len = pc + 1 < end && (codeAttr[pc + 1] & 0xff) == 0x84 ? 6 : 4; // wide iinc
                case 0xaa -> { // tableswitch
                    int p = pc + 1;
                    while ((p - start) % 4 != 0) p++;
                    if (p + 12 > end) return;
                    int lo = readInt(codeAttr, p + 4), hi = readInt(codeAttr, p + 8);
                    // The length counts the opcode, the padding, default/low/high (12 bytes) and
                    // one 4-byte offset per case. With 3 bytes to p and lo=0, hi=2, that is
                    // 3+12+12=27.
                    len = (p - pc) + 12 + 4 * ((hi - lo) + 1);
                }
                case 0xab -> { // lookupswitch
                    int p = pc + 1;
                    while ((p - start) % 4 != 0) p++;
                    if (p + 8 > end) return;
                    // The length covers default and npairs (8 bytes) plus 8 bytes per match/offset
                    // pair.
                    len = (p - pc) + 8 + 8 * readInt(codeAttr, p + 4);
                }
                // Opcodes 0x99..0xa8 are branches with a 2-byte offset. Everything else unlisted
                // is a single byte.
                default -> len = (op >= 0x99 && op <= 0xa8) ? 3 : 1;
            }
            // A negative or zero length, from hi < lo, a negative npairs or int overflow, would
            // stall or rewind pc, so the scan stops.
            if (len <= 0) return;
            pc += len;
        }
    }

    private static int readInt(byte[] b, int p) {
        return ((b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
    }

    private static void skipAttributes(DataInputStream in) throws IOException {
        int n = in.readUnsignedShort();
        for (int a = 0; a < n; a++) {
            in.skipBytes(2);
            in.skipBytes(in.readInt());
        }
    }

    /** The Utf8 constants of a class that are psdi internal names, in dotted form. An unknown tag ends the pool
     *  read; unparseable input keeps what was collected so far. */
    private static List<String> classConstantPoolTypeRefs(byte[] classBytes) {
        List<String> out = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(classBytes))) {
            if (in.readInt() != 0xCAFEBABE) return out;
            in.readUnsignedShort(); // minor
            in.readUnsignedShort(); // major
            int count = in.readUnsignedShort();
            for (int i = 1; i < count; i++) {
                int tag = in.readUnsignedByte();
                switch (tag) {
                    case 7 -> in.skipBytes(2); // Class
                    case 8, 16, 19, 20 -> in.skipBytes(2); // String, MethodType, Module, Package
                    case 9, 10, 11, 12, 17, 18 -> in.skipBytes(4); // refs, NameAndType, Dynamic, InvokeDynamic
                    case 3, 4 -> in.skipBytes(4); // Integer, Float
                    case 5, 6 -> { in.skipBytes(8); i++; } // Long, Double
                    case 15 -> in.skipBytes(3); // MethodHandle
                    case 1 -> {
                        String v = in.readUTF();
                        if (PSDI_JVM_NAME.matcher(v).matches()) out.add(v.replace('/', '.'));
                    }
                    default -> { return out; } // unknown tag: the rest of the pool is unreadable
                }
            }
        } catch (Exception e) { /* keep whatever was collected before the failure */ }
        return out;
    }

    /** An XML file is a screen when its first 1024 bytes contain a <presentation element. */
    private static boolean isPresentation(Path p) {
        if (!p.getFileName().toString().toLowerCase().endsWith(".xml")) return false;
        try (InputStream in = Files.newInputStream(p)) {
            // Only the head is read. A file shorter than 1024 bytes yields fewer bytes, and a
            // split multibyte character cannot hide the ASCII tag.
            String head = new String(in.readNBytes(1024), StandardCharsets.UTF_8);
            return head.contains("<presentation");
        } catch (Exception e) { return false; }
    }

    private static boolean interesting(Path p) {
        String n = p.getFileName().toString().toLowerCase();
        return n.endsWith(".java") || n.endsWith(".py") || n.endsWith(".js") || n.endsWith(".xml");
    }

    static String cite(Path p, Path root) { return Citation.of(p, root); }

    private static void scanFile(Scan s, Path p, Path root, RelationshipGraph graph) {
        scanFile(s, p, root, graph, null, Map.of(), Map.of(), null);
    }

}
