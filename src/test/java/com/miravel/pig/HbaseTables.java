/*
 * Writes one fixed row into each of two HBase tables, creating a table with its single column
 * family when it does not exist yet. The public fill builds each row as a Put and passes it, with
 * the table and family names, to the private fill. That method checks for the table, creates it if
 * needed, writes the row, closes the table handle and prints what it wrote. main runs this against
 * whatever cluster the default configuration points at.
 */
package com.miravel.pig;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Creates and fills the tables that HbaseUdfsTest and examples/hbase.pig read; its main fills
 * those of the HBase on this machine (see README.md).
 */
public class HbaseTables {

    public static void main(String[] args) throws Exception {
        fill(HBaseConfiguration.create());
        System.exit(0);
    }

    public static void fill(Configuration conf) throws Exception {
        // URLTag/Tag: 4-byte int qualifiers (topics), 4-byte float values (scores).
        Put url = new Put(Bytes.toBytes("http://a.com/x"));
        url.add(Bytes.toBytes("Tag"), Bytes.toBytes(7), Bytes.toBytes(0.2f));
        url.add(Bytes.toBytes("Tag"), Bytes.toBytes(9), Bytes.toBytes(0.1f));
        url.add(Bytes.toBytes("Tag"), Bytes.toBytes(12), Bytes.toBytes(0.9f));
        fill(conf, "URLTag", "Tag", url);
        // profile/cf: string qualifiers and values.
        Put user = new Put(Bytes.toBytes("u1"));
        user.add(Bytes.toBytes("cf"), Bytes.toBytes("age"), Bytes.toBytes("30"));
        user.add(Bytes.toBytes("cf"), Bytes.toBytes("city"), Bytes.toBytes("paris"));
        fill(conf, "profile", "cf", user);
    }

    private static void fill(Configuration conf, String table, String family, Put put) throws Exception {
        HBaseAdmin admin = new HBaseAdmin(conf);
        // An existing table is reused as is, so running this twice writes the same cells again
        // instead of failing on create. Its families are not checked against family.
        if (!admin.tableExists(table)) {
            HTableDescriptor descriptor = new HTableDescriptor(table);
            descriptor.addFamily(new HColumnDescriptor(family));
            admin.createTable(descriptor);
        }
        HTable ht = new HTable(conf, table);
        ht.put(put);
        ht.close();
        System.out.println(table + ": " + put);
    }
}
