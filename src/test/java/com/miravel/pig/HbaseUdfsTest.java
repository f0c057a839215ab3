/*
 * Tests the URL-topic and column-value UDFs end to end. Before any test, an in-process ZooKeeper
 * and a one-master, one-region-server HBase are started under a class-wide temporary folder and
 * seeded by HbaseTables.fill; after all tests they are stopped. Each Pig test runs its expression
 * over two rows, the seeded key and the absent key missing, so the second expected row shows the
 * empty result.
 */
package com.miravel.pig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.LocalHBaseCluster;
import org.apache.hadoop.hbase.zookeeper.MiniZooKeeperCluster;
import org.apache.pig.ExecType;
import org.apache.pig.PigServer;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the HBase UDFs against a real HBase 0.90.5 started in this JVM on the default ports. */
public class HbaseUdfsTest {

    /**
     * As a class rule the folder exists before startHbase runs and is removed after stopHbase, so
     * HBase and ZooKeeper data live under it for the whole class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static MiniZooKeeperCluster zooKeeper;
    private static LocalHBaseCluster hbase;

    @BeforeClass
    public static void startHbase() throws Exception {
        Configuration conf = HBaseConfiguration.create();
        conf.set("hbase.rootdir", tmp.newFolder("hbase").toURI().toString());
        // -1 turns off the master and region server web interfaces, so their HTTP ports need not
        // be free.
        conf.setInt("hbase.master.info.port", -1);
        conf.setInt("hbase.regionserver.info.port", -1);
        zooKeeper = new MiniZooKeeperCluster();
        // 2181 is the ZooKeeper client port in HBase's default configuration, which conf still
        // carries.
        zooKeeper.setClientPort(2181);
        zooKeeper.startup(tmp.newFolder("zookeeper"));
        hbase = new LocalHBaseCluster(conf, 1, 1);
        hbase.startup();
        HbaseTables.fill(conf);
    }

    @AfterClass
    public static void stopHbase() throws Exception {
        hbase.shutdown();
        hbase.join();
        zooKeeper.shutdown();
    }

    private static List<String> run(String line, String query) throws Exception {
        File input = tmp.newFile();
        Files.write(input.toPath(), Arrays.asList(line, "missing"));
        PigServer pig = new PigServer(ExecType.LOCAL);
        pig.registerQuery("A = LOAD '" + input + "' AS (key:chararray);");
        pig.registerQuery("B = FOREACH A GENERATE " + query + ";");
        List<String> rows = new ArrayList<String>();
        for (Iterator<Tuple> it = pig.openIterator("B"); it.hasNext();) {
            rows.add(it.next().toString());
        }
        return rows;
    }

    @Test
    public void getURLTopicKeepsTopicsAtTheThresholdAndGivesEmptyForAMissingRow() throws Exception {
        // Topics print as topic:score; pairs. Topic 9 (score 0.1) is dropped by the one-argument
        // call and by the '2' and 'abc' thresholds alike, and is kept only with '0.05'. The
        // missing key yields four empty fields.
        assertEquals(Arrays.asList("(7:0.2;12:0.9;,7:0.2;9:0.1;12:0.9;,7:0.2;12:0.9;,7:0.2;12:0.9;)", "(,,,)"),
                run("http://a.com/x", "com.miravel.pig.GetURLTopic(key), com.miravel.pig.GetURLTopic(key, '0.05'), "
                        + "com.miravel.pig.GetURLTopic(key, '2'), com.miravel.pig.GetURLTopic(key, 'abc')"));
    }

    @Test
    public void getHbaseColumnValuesListsTheFamilyAndGivesEmptyForAMissingRow() throws Exception {
        assertEquals(Arrays.asList("(age:30;city:paris;)", "()"),
                run("u1", "com.miravel.pig.GetHbaseColumnValues('profile', key, 'cf')"));
    }

    @Test
    public void aWrongArgumentCountGivesNull() throws Exception {
        TupleFactory tuples = TupleFactory.getInstance();
        // newTuple(n) holds n null fields, so only the field count can decide the null result.
        assertNull(new GetURLTopic().exec(tuples.newTuple(0)));
        assertNull(new GetURLTopic().exec(tuples.newTuple(3)));
        assertNull(new GetHbaseColumnValues().exec(tuples.newTuple(2)));
        assertNull(new GetHbaseColumnValues().exec(tuples.newTuple(5)));
    }
}
