/*
 * Runs the string-filter, path-aware loader and key-splitting store UDFs through a local
 * PigServer, and also runs the HelloWorld program. Before each test a fresh server is made, and a
 * three-row, tab-separated input with fields k, s and n is written into a per-test temporary
 * folder. write and read resolve files in that folder, and dump turns an alias's tuples into their
 * printed form for comparison.
 */
package com.miravel.pig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.pig.ExecType;
import org.apache.pig.PigServer;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.miravel.test.HelloWorld;

public class UdfsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PigServer pig;
    private String input;

    @Before
    public void setUp() throws Exception {
        pig = new PigServer(ExecType.LOCAL);
        input = write("input.txt", "k1\tapple pie\t1", "k2\tbanana\t2", "abcdefgh\tcherry\t3");
    }

    private String write(String name, String... lines) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), Arrays.asList(lines));
        return file.getPath();
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), path).toPath()), "UTF-8");
    }

    private List<String> dump(String alias) throws Exception {
        List<String> rows = new ArrayList<String>();
        for (Iterator<Tuple> it = pig.openIterator(alias); it.hasNext();) {
            rows.add(it.next().toString());
        }
        return rows;
    }

    @Test
    public void pLikeKeepsRowsContainingTheString() throws Exception {
        pig.registerQuery("A = LOAD '" + input + "' AS (k:chararray, s:chararray, n:int);");
        // Only banana contains an; apple pie and cherry do not.
        pig.registerQuery("B = FILTER A BY com.miravel.pig.PLike('an', s);");
        assertEquals(Arrays.asList("(k2,banana,2)"), dump("B"));
    }

    @Test
    public void pLikeNewKeepsRowsMatchingTheRegex() throws Exception {
        pig.registerQuery("A = LOAD '" + input + "' AS (k:chararray, s:chararray, n:int);");
        // apple pie fails because of its space, while banana and cherry start with a letter from a
        // to c and contain only lowercase letters.
        pig.registerQuery("B = FILTER A BY com.miravel.pig.PLikeNew('^[a-c][a-z]+$', s);");
        assertEquals(Arrays.asList("(k2,banana,2)", "(abcdefgh,cherry,3)"), dump("B"));
    }

    @Test
    public void pLikeAndPLikeNewGiveFalseForAWrongArgumentCount() throws Exception {
        Tuple one = TupleFactory.getInstance().newTuple(Arrays.<Object>asList("a"));
        Tuple three = TupleFactory.getInstance().newTuple(Arrays.<Object>asList("a", "a", "a"));
        assertFalse(new PLike().exec(one));
        assertFalse(new PLike().exec(three));
        assertFalse(new PLikeNew().exec(one));
        assertFalse(new PLikeNew().exec(three));
        // With two fields the pattern a matches the string a, so only the field count decides the
        // false results above.
        assertTrue(new PLikeNew().exec(TupleFactory.getInstance().newTuple(Arrays.<Object>asList("a", "a"))));
    }

    @Test
    public void pigStorageWithInputPathInsertsFileNameParts() throws Exception {
        String log = write("log=2024=cn.txt", "u1\tx");
        pig.registerQuery("A = LOAD '" + log + "' USING com.miravel.pig.PigStorageWithInputPath('=', '1,0', '0,2');");
        // The file name splits on = into log, 2024 and cn.txt. The expected row shows part 1
        // (2024) placed at position 0 and part 0 (log) at position 2, around the row's own fields
        // u1 and x.
        assertEquals(Arrays.asList("(2024,u1,log,x)"), dump("A"));
    }

    @Test
    public void pigStorageWithInputPathRefusesBadArguments() {
        // Two part indexes against one position, and an empty separator, are each refused by the
        // constructor.
        assertThrows(RuntimeException.class, () -> new PigStorageWithInputPath("=", "0,1", "1"));
        assertThrows(RuntimeException.class, () -> new PigStorageWithInputPath(new String(""), "1", "0"));
    }

    @Test
    public void multiStorageWritesOneFolderPerKeyAndGroupsLongKeys() throws Exception {
        pig.registerQuery("A = LOAD '" + input + "' AS (k:chararray, s:chararray, n:int);");
        pig.store("A", tmp.getRoot() + "/out", "com.miravel.pig.MultiStorageSwithKey('0')");
        assertEquals("k1\tapple pie\t1\n", read("out/k1/k1-0"));
        assertEquals("k2\tbanana\t2\n", read("out/k2/k2-0"));
        // The keys k1 and k2 name their folders unchanged, while abcdefgh is stored under ab. Each
        // file is named after its folder with a -0 suffix.
        assertEquals("abcdefgh\tcherry\t3\n", read("out/ab/ab-0"));
    }

    @Test
    public void multiStorageStoresKeepTheirOwnArgumentsAndCompression() throws Exception {
        // Batch mode runs both STOREs in one executeBatch, which checks that each store keeps its
        // own settings.
        pig.setBatchOn();
        pig.registerQuery("A = LOAD '" + input + "' AS (k:chararray, s:chararray, n:int);");
        pig.registerQuery("STORE A INTO '" + tmp.getRoot() + "/a' USING com.miravel.pig.MultiStorageSwithKey('2', 'bz2', '\\\\t', '0');");
        pig.registerQuery("STORE A INTO '" + tmp.getRoot() + "/b' USING com.miravel.pig.MultiStorageSwithKey('0', 'gz', ',', '1', 'ForceOutputRealSplitFieldIndex');");
        pig.executeBatch();
        assertTrue(new File(tmp.getRoot(), "a/1/1-0.bz2").isFile());
        assertTrue(new File(tmp.getRoot(), "b/abcdefgh/abcdefgh-0.gz").isFile());
        pig.registerQuery("C = LOAD '" + tmp.getRoot() + "/a/1';");
        // Only k1 has n equal to 1. The loaded row lacks field n, and PigStorage reads the .bz2
        // file by its extension.
        assertEquals(Arrays.asList("(k1,apple pie)"), dump("C"));
        pig.registerQuery("D = LOAD '" + tmp.getRoot() + "/b/abcdefgh' USING PigStorage(',');");
        // With the extra flag the folder is the full key abcdefgh rather than ab, and the row
        // keeps all three fields, comma-separated.
        assertEquals(Arrays.asList("(abcdefgh,cherry,3)"), dump("D"));
    }

    @Test
    public void helloWorldPrintsHelloWorld() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out));
        try {
            HelloWorld.main(new String[0]);
        } finally {
            // Restoring in finally keeps later tests printing to the real stdout even if main
            // throws.
            System.setOut(stdout);
        }
        assertEquals("Hello, World", out.toString().trim());
    }
}
