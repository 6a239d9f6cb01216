/*
 * Checks the Data facade end to end: text parsed into typed values and read back by dot path,
 * trees built and edited through chained set and remove calls, then serialized, re-parsed and
 * saved or loaded as files. Each test builds its own Data, and the file tests write only under the
 * fresh JUnit temporary directory.
 */
package com.rendavik.data;

import com.rendavik.data.exception.ConfigException;
import com.rendavik.data.exception.ParserException;
import com.rendavik.data.parser.config.ParserConfig;
import com.rendavik.data.serializer.config.SerializerConfig;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class DataTest {

    @TempDir
    Path dir;

    @Test
    void parsesTextIntoTypedValues() {
        // The text block halves each doubled backslash, so the lexer receives the \' \t and \n
        // escapes; punctuation alone ends an identifier, so the server line needs no spaces, and
        // keywords such as TRUE and Null are accepted in any case.
        var data = Data.fromString("""
                name = 'it\\'s "quoted"';
                server{host="local\\thost\\n";port=5432;}
                flags { on = TRUE; off = false; none = Null; }
                big = 123456789012345678901234567890;
                long = 5000000000;
                neg = -7;
                ratio = 1.0E-5;
                word = localhost;
                """, ParserConfig.defaultSettings());

        assertEquals("it's \"quoted\"", data.getString("name").orElseThrow());
        assertEquals("local\thost\n", data.getString("server.host").orElseThrow());
        // Numbers take the narrowest fitting type, and boxed equals also checks the class: 5432 is
        // an Integer, 5000000000 a Long and the 30-digit value a BigInteger.
        assertEquals(5432, data.get("server.port").orElseThrow());
        assertEquals(true, data.get("flags.on").orElseThrow());
        assertEquals(false, data.get("flags.off").orElseThrow());
        assertTrue(data.isNull("flags.none"));
        assertEquals(new BigInteger("123456789012345678901234567890"), data.get("big").orElseThrow());
        assertEquals(5_000_000_000L, data.get("long").orElseThrow());
        assertEquals(-7, data.get("neg").orElseThrow());
        assertEquals(1.0E-5, data.get("ratio").orElseThrow());
        // An unquoted word that is neither keyword nor number comes back as a plain String.
        assertEquals("localhost", data.get("word").orElseThrow());
    }

    @Test
    void readsByDotPathWithWideningAndDefaults() {
        var data = Data.fromString("a { i = 7; l = 5000000000; d = 2.5; s = \"x\"; n = null; b = true; }");

        // Getters widen an int to long or double, but give empty for a long beyond int range or a
        // double read as a long.
        assertEquals(Optional.of(7L), data.getLong("a.i"));
        assertEquals(Optional.of(7.0), data.getDouble("a.i"));
        assertEquals(Optional.of(5e9), data.getDouble("a.l"));
        assertEquals(Optional.empty(), data.getInt("a.l"));
        assertEquals(Optional.empty(), data.getLong("a.d"));
        assertEquals(Optional.empty(), data.getString("a.n"));
        // Defaults replace a mismatched type, a missing path or a null; for example, the int at
        // a.i read as a String gives dflt.
        assertEquals("dflt", data.getString("a.i", "dflt"));
        assertEquals(3, data.getInt("a.missing", 3));
        assertEquals(9L, data.getLong("a.n", 9L));
        assertFalse(data.getBoolean("a.s", false));
        assertEquals(BigInteger.TEN, data.getBigInteger("a.i", BigInteger.TEN));
        assertTrue(data.getBoolean("a.b", false));
        assertEquals(2.5, data.getDouble("a.d", 0));

        // A null value still counts for has, and only isNull marks it; a path through a leaf, or a
        // missing key, is neither.
        assertTrue(data.has("a.n") && data.isNull("a.n"));
        assertFalse(data.has("a.i.x"));
        assertFalse(data.isNull("a.missing"));
        assertTrue(data.isNode("a"));
        assertFalse(data.isNode("a.i"));
        // Child keys keep their source order, while keys() on the root gives only the top-level
        // names.
        assertEquals(List.of("i", "l", "d", "s", "n", "b"), List.copyOf(data.getNode("a").orElseThrow().keys()));
        assertEquals(Set.of("a"), data.keys());
        assertFalse(data.isEmpty());
        assertTrue(Data.empty().isEmpty());
    }

    @Test
    void buildsAndEditsCreatingNodesOnTheWay() {
        // set edits in place and returns a Data for chaining, and dotted paths create the missing
        // nodes on the way.
        var node = Data.empty().set("x", "y");
        var data = Data.empty()
                .set("a.b.s", "v").set("a.b.i", 1).set("a.l", 2L).set("d", 0.5)
                .set("t", true).set("big", BigInteger.TWO).set("node", node).setNull("z");

        assertEquals("v", data.getString("a.b.s", null));
        assertEquals(Optional.of(node), data.getNode("node"));
        assertTrue(data.has("z") && data.isNull("z"));

        // d held the double 0.5, so setting d.e replaces that leaf with a node.
        data.set("d.e", 1);
        assertEquals(1, data.getInt("d.e", 0));
        // Removing a missing path is ignored; removing a.b drops its whole subtree but keeps the
        // sibling a.l.
        data.remove("a.b").remove("nowhere.at.all");
        assertFalse(data.has("a.b"));
        assertTrue(data.has("a.l"));

        var same = Data.empty().set("a.l", 2L).set("d.e", 1).set("t", true).set("big", BigInteger.TWO)
                .set("node.x", "y").setNull("z");
        // Equality and hashCode follow content: the node set whole under node equals one built
        // through the path node.x.
        assertEquals(same, data);
        assertEquals(same.hashCode(), data.hashCode());
        assertNotEquals(same, data.set("t", false));
    }

    @Test
    void refusesBadPathsAndDoubles() {
        var data = Data.empty();
        // Each path breaks one key rule: it is blank, has an empty segment in the middle, at the
        // end or at the start, begins with a digit, holds a hyphen, or uses a reserved name.
        for (String path : new String[]{" ", "a..b", "a.", ".a", "1a", "a-b", "a.__proto__", "Constructor"}) {
            assertThrows(ConfigException.class, () -> data.set(path, 1), path);
        }
        assertThrows(ConfigException.class, () -> data.set("d", Double.NaN));
        assertThrows(ConfigException.class, () -> data.set("d", Double.NEGATIVE_INFINITY));
        assertTrue(data.isEmpty());
    }

    @Test
    void serializesWithSettingsAndReadsBack() {
        var data = Data.empty()
                .set("s", "q\"b\\ tab\t nl\n cr\r 'single'")
                .set("i", Integer.MIN_VALUE).set("l", Long.MAX_VALUE)
                .set("big", new BigInteger("-123456789012345678901234567890"))
                .set("d", 1.0E-5).set("t", false).setNull("n")
                .set("outer.inner.k", -3.5);

        // The string holds every escape the lexer reverses, and the int, long and BigInteger
        // extremes check that each number type survives the round trip.
        assertEquals(data, Data.fromString(data.serialize()));
        assertEquals(data.serialize(), data.toString());

        var tabs = data.serialize(SerializerConfig.builder().useTabIndent(true).build());
        // k sits two levels deep, under outer and inner, so tab indenting gives two tab characters
        // and indent size 2 gives four spaces.
        assertTrue(tabs.contains("\n\t\tk = -3.5;\n"), tabs);
        var two = data.serialize(SerializerConfig.builder().indentSize(2).build());
        assertTrue(two.contains("\n    k = -3.5;\n"), two);
        assertEquals(data, Data.fromString(tabs));
    }

    @Test
    void savesAndReadsFiles() throws IOException {
        var data = Data.empty().set("app.name", "Ünïcødé ✓").set("app.port", 80);
        var file = dir.resolve("app.data");
        data.saveToFile(file);
        assertEquals(data, Data.fromFile(file));

        var inside = SerializerConfig.builder().allowedBaseDirectory(dir).build();
        data.saveToFile(dir.resolve("other.data"), inside);
        // A path that leaves the allowed base through .. fails with IOException, and the final
        // check shows nothing was written outside.
        assertThrows(IOException.class, () -> data.saveToFile(dir.resolve("../escape.data"), inside));
        assertThrows(IOException.class, () -> data.saveToFile(dir.resolve("no/such/dir.data")));
        assertThrows(IOException.class, () -> data.saveToFile(dir));
        assertFalse(Files.exists(dir.resolve("../escape.data")));
    }

    @Test
    void refusesFilesItMayNotRead() throws IOException {
        var file = Files.writeString(dir.resolve("big.data"), "key = \"0123456789\";");
        // This relative base does not contain the temporary directory, so reading the file through
        // it fails.
        var fromCwd = ParserConfig.builder().allowedBaseDirectory(Path.of("does-not-hold-tmp")).build();

        assertThrows(IOException.class, () -> Data.fromFile(dir.resolve("missing.data")));
        assertThrows(IOException.class, () -> Data.fromFile(dir));
        assertThrows(IOException.class, () -> Data.fromFile(file, fromCwd));
        // The file is 19 characters, over the limit of 10, and fails as a ParserException rather
        // than an IOException; naming the file's own directory as base lets it be read.
        assertThrows(ParserException.class,
                () -> Data.fromFile(file, ParserConfig.builder().maxFileSize(10).build()));
        assertEquals("0123456789", Data.fromFile(file,
                ParserConfig.builder().allowedBaseDirectory(dir).build()).getString("key", null));
    }
}
